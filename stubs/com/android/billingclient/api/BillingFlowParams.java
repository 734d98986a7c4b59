// Stand-in for Play Billing's BillingFlowParams, part of a plain store
// (the real AAR can't be on Maven's class path).
package com.android.billingclient.api;

public final class BillingFlowParams {
    private SkuDetails skuDetails;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails d) { params.skuDetails = d; return this; }
        public BillingFlowParams build() { return params; }
    }
}
