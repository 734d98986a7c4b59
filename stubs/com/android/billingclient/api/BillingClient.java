// Stand-in for Play Billing's BillingClient, part of a plain store
// (the real AAR can't be on Maven's class path).
// Answers unpaid unless a test adds purchases; listeners run via the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class BillingClient {
    /**
     * These lists are static, so purchases added for one test are seen by every client until
     * clearForTest is called.
     */
    private static final List<Purchase> PURCHASES = new ArrayList<>();
    private static final List<PurchaseHistoryRecord> HISTORY = new ArrayList<>();

    private PurchasesUpdatedListener listener;
    private boolean ready;

    public static Builder newBuilder(Context context) { return new Builder(); }

    // Test-only: nothing in the app or the store calls these three.
    public static void addPurchaseForTest(Purchase purchase) { PURCHASES.add(purchase); }

    public static void addPurchaseHistoryRecordForTest(PurchaseHistoryRecord record) {
        HISTORY.add(record);
    }

    public static void clearForTest() {
        PURCHASES.clear();
        HISTORY.clear();
    }

    public void startConnection(BillingClientStateListener l) {
        // Always connects at once with OK on the main looper, and onBillingServiceDisconnected is
        // never called.
        post(() -> {
            ready = true;
            l.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public boolean isReady() { return ready; }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(PURCHASES));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener l) {
        List<PurchaseHistoryRecord> records = new ArrayList<>(HISTORY);
        post(() -> l.onPurchaseHistoryResponse(result(BillingResponseCode.OK), records));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> found = new ArrayList<>();
        try (InputStream in = BillingClient.class.getResourceAsStream(
                "/com/android/billingclient/api/catalogue.json")) {
            // Reads SKU details from a bundled catalogue.json instead of Play. If the file can't
            // be read, it throws here at once rather than answering through the listener.
            JSONArray catalogue = new JSONArray(new String(in.readAllBytes(), "UTF-8"));
            for (int i = 0; i < catalogue.length(); i++) {
                SkuDetails sku = new SkuDetails(catalogue.getJSONObject(i).toString());
                if (params.getSkusList().contains(sku.getSku())) {
                    found.add(sku);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("catalogue.json unreadable", e);
        }
        post(() -> l.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
    }

    /** Marks the purchase with this token acknowledged; always answers OK. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener l) {
        // Only marks the stored Purchase objects, and answers OK even when no token matches.
        for (Purchase p : PURCHASES) {
            if (p.getPurchaseToken().equals(params.getPurchaseToken())) {
                p.acknowledged = true;
            }
        }
        post(() -> l.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }

    /** The flow starts (OK), then ends with the user cancelling it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Every flow ends with USER_CANCELED and a null list, so no purchase can complete through
        // it.
        post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    public static final class Builder {
        private final BillingClient client = new BillingClient();

        public Builder setListener(PurchasesUpdatedListener l) { client.listener = l; return this; }
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() { return client; }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class SkuType {
        public static final String SUBS = "subs";
    }
}
