// Stand-in for Play Billing's BillingClientStateListener, part of a plain store
// (the real AAR can't be on Maven's class path).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
