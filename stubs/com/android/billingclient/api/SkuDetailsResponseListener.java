// Stand-in for Play Billing's SkuDetailsResponseListener, part of a plain store
// (the real AAR can't be on Maven's class path).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
