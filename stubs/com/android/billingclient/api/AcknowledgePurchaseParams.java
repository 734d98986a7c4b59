// Stand-in for Play Billing's AcknowledgePurchaseParams, part of a plain store
// (the real AAR can't be on Maven's class path).
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    private String purchaseToken;

    public static Builder newBuilder() { return new Builder(); }
    public String getPurchaseToken() { return purchaseToken; }

    public static final class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String token) { params.purchaseToken = token; return this; }
        public AcknowledgePurchaseParams build() { return params; }
    }
}
