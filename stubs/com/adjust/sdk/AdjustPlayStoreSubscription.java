// Stand-in for the Adjust SDK's AdjustPlayStoreSubscription: a description of the purchase.
package com.adjust.sdk;

public class AdjustPlayStoreSubscription {
    private final StringBuilder text = new StringBuilder();

    public AdjustPlayStoreSubscription(long price, String currency, String sku, String orderId,
            String signature, String purchaseToken) {
        text.append("sku=").append(sku).append(" price=").append(price).append(' ').append(currency)
                .append(" orderId=").append(orderId).append(" purchaseToken=").append(purchaseToken)
                .append(" signature=").append(signature);
    }

    /**
     * A second call appends another time to the text, whereas the SDK's setter keeps only the
     * last.
     */
    public void setPurchaseTime(long purchaseTime) {
        text.append(" purchaseTime=").append(purchaseTime);
    }

    public void addCallbackParameter(String key, String value) {
        text.append(" callback ").append(key).append('=').append(value);
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
