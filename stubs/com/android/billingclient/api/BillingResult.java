// Stand-in for Play Billing's BillingResult, part of a plain store
// (the real AAR can't be on Maven's class path).
package com.android.billingclient.api;

public final class BillingResult {
    private int responseCode;

    public static Builder newBuilder() { return new Builder(); }
    public int getResponseCode() { return responseCode; }

    public static final class Builder {
        private final BillingResult result = new BillingResult();

        public Builder setResponseCode(int code) { result.responseCode = code; return this; }
        public BillingResult build() { return result; }
    }
}
