// Stand-in for Play Billing's SkuDetailsParams, part of a plain store
// (the real AAR can't be on Maven's class path).
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams {
    private List<String> skusList = List.of();

    public static Builder newBuilder() { return new Builder(); }
    public List<String> getSkusList() { return skusList; }

    public static final class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            params.skusList = List.copyOf(skus);
            return this;
        }

        public Builder setType(String type) { return this; } // the catalogue holds only SUBS
        public SkuDetailsParams build() { return params; }
    }
}
