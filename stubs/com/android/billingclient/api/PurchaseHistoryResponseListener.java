// Stand-in for Play Billing's PurchaseHistoryResponseListener, part of a plain store
// (the real AAR can't be on Maven's class path).
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list);
}
