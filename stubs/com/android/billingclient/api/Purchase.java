// Stand-in for Play Billing's Purchase, part of a plain store
// (the real AAR can't be on Maven's class path).
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;
    /**
     * Package-private and mutable, so the BillingClient stub's acknowledgePurchase can switch it
     * on for this object.
     */
    boolean acknowledged;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        json = new JSONObject(originalJson);
        acknowledged = json.optBoolean("acknowledged");
    }

    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return signature; }
    public int getPurchaseState() { return json.optInt("purchaseState"); }
    public String getPurchaseToken() { return json.optString("purchaseToken"); }
    public String getSku() { return json.optString("productId"); }
    public String getOrderId() { return json.optString("orderId"); }
    public long getPurchaseTime() { return json.optLong("purchaseTime"); }
    public boolean isAcknowledged() { return acknowledged; }

    /**
     * Only PURCHASED is defined here, while the library also has PENDING and UNSPECIFIED_STATE.
     */
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) { this.purchasesList = purchasesList; }
        public List<Purchase> getPurchasesList() { return purchasesList; }
    }
}
