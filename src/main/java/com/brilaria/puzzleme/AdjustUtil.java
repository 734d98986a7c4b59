/*
 * Sends install, lifecycle, event and subscription data to the Adjust SDK. initAdjust builds an
 * AdjustConfig from the app token, environment and log level in GuardianConfig, then calls
 * Adjust.onCreate without any consent check. Every other method does nothing unless
 * PMUtils.isGaAllowed() returns true. Events and subscriptions carry PMUtils.getUid() as a
 * "userId" callback parameter.
 */
package com.brilaria.puzzleme;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustPlayStoreSubscription;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import uk.co.albeno.puzzles.GuardianConfig;

final class AdjustUtil {

    static void initAdjust(Context context) {
        AdjustConfig config = new AdjustConfig(
                                    context,
                                    GuardianConfig.ADJUST_APP_TOKEN,
                                    GuardianConfig.ADJUST_ENV);
        config.setLogLevel(GuardianConfig.ADJUST_LOG_LEVEL);
        Adjust.onCreate(config);
    }

    static void pauseAdjust() {
        if (PMUtils.isGaAllowed()) {
            Adjust.onPause();
        }
    }

    static void resumeAdjust() {
        if (PMUtils.isGaAllowed()) {
            Adjust.onResume();
        }
    }

    static void trackEvent(String eventToken) {
        if (PMUtils.isGaAllowed()) {
            AdjustEvent adjustEvent = new AdjustEvent(eventToken);
            adjustEvent.addCallbackParameter("userId", PMUtils.getUid());
            Adjust.trackEvent(adjustEvent);
        }
    }

    /**
     * Billing.handlePurchase does not call this method; it reports purchases through trackEvent
     * instead.
     */
    static void trackSubscription(Purchase purchase, SkuDetails skuDetails) {
        if (PMUtils.isGaAllowed()) {
            // The price is in micros, one millionth of a currency unit, so a price of 4.99 arrives
            // as 4990000.
            long revenue = skuDetails.getPriceAmountMicros();
            String currency = skuDetails.getPriceCurrencyCode();
            String orderId = purchase.getOrderId();
            String signature = purchase.getSignature();
            String productId = purchase.getSku();
            String purchaseToken = purchase.getPurchaseToken();
            long purchaseTime = purchase.getPurchaseTime();
            AdjustPlayStoreSubscription subscription =
                    new AdjustPlayStoreSubscription(
                            revenue, currency, productId, orderId, signature, purchaseToken);
            subscription.setPurchaseTime(purchaseTime);
            subscription.addCallbackParameter("userId", PMUtils.getUid());
            Adjust.trackPlayStoreSubscription(subscription);
        }
    }
}
