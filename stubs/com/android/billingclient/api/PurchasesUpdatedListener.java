// Stand-in for Play Billing's PurchasesUpdatedListener, part of a plain store
// (the real AAR can't be on Maven's class path).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
