// Stand-in for Play Billing's AcknowledgePurchaseResponseListener, part of a plain store
// (the real AAR can't be on Maven's class path).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
