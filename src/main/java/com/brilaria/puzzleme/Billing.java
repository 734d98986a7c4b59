/*
 * Manages Play Billing subscriptions for PMActivity. The constructor connects to the billing
 * service. When setup finishes, the class loads plan details into skuIdToSkuDetails, checks for
 * active subscriptions and falls back to the purchase history if it finds none. It ends either in
 * pmActivity.continueAfterBillingSetup or in GuardianAuth.checkSubscriptionStatus. Each purchase
 * must pass an RSA signature check against the embedded public key before it is counted or
 * acknowledged. New purchases started by initiatePurchaseFlow come back through
 * onPurchasesUpdated.
 */
package com.brilaria.puzzleme;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.albeno.puzzles.GuardianAuth;
import uk.co.albeno.puzzles.GuardianConfig;

/**
 * Implementing PurchasesUpdatedListener lets the builder's setListener(this) send every purchase
 * result to onPurchasesUpdated.
 */
public class Billing implements PurchasesUpdatedListener {
    private static final String TAG = "Billing";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";

    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    private final PMActivity pmActivity;
    private final BillingClient billingClient;

    /**
     * A LinkedHashMap keeps insertion order, so getSubscriptionJson lists plans in the order the
     * details query returned them. The map is filled only inside the async details callback; while
     * it is empty, the next populate call queries again.
     */
    final Map<String, SkuDetails> skuIdToSkuDetails = new LinkedHashMap<>();

    /**
     * This sentinel stays at -9999 until onBillingSetupFinished runs, so the warning in
     * queryActiveSubscriptions shows whether setup had finished at all.
     */
    private int startConnectionResponseCode = -9999;

    Billing(PMActivity pmActivity) {
        PMUtils.log(TAG, Log.INFO, "Creating Billing client.");
        this.pmActivity = pmActivity;
        // With enablePendingPurchases, purchases can be reported in the PENDING state; the
        // handlers below skip any purchase that is not PURCHASED.
        billingClient = BillingClient.newBuilder(pmActivity.getApplication())
                .setListener(this).enablePendingPurchases().build();
        // The connection is asynchronous. Until it succeeds, isReady() is false and
        // queryActiveSubscriptions returns null.
        startServiceConnection();

    }

    private void startServiceConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The code is stored on success and failure alike, for later diagnostics.
                startConnectionResponseCode = billingResult.getResponseCode();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    PMUtils.log(TAG, Log.INFO, "startServiceConnection onBillingSetupFinished: " +
                            "established connection, response code: " + billingResult.getResponseCode());

                    // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync().
                    populateSubscriptionPlans();

                    boolean subscribedOnce = PMUtils.isSubscribedOnce();
                    // hasAnyValidSubscription runs queryActiveSubscriptions, which may start
                    // acknowledgements. It falls back to GuardianAuth.hasValidSubscription when no
                    // verified active purchase exists.
                    boolean hasValidSubscription = hasAnyValidSubscription();

                    // The subscribed-once flag is set the first time an active subscription is
                    // seen.
                    if (!subscribedOnce && hasValidSubscription) {
                        PMUtils.setSubscribedOnceToTrue();
                    }

                    // With no valid subscription, the purchase history decides what happens. An
                    // empty history, or a failed query, continues app setup. A non-empty history
                    // sets the flag and hands the records to GuardianAuth.checkSubscriptionStatus,
                    // which is given the activity instead of this listener calling
                    // continueAfterBillingSetup.
                    if (!hasValidSubscription) {
                        billingClient.queryPurchaseHistoryAsync(
                                BillingClient.SkuType.SUBS,
                                new PurchaseHistoryResponseListener() {
                                    @Override
                                    public void onPurchaseHistoryResponse(
                                            BillingResult billingResult,
                                            List<PurchaseHistoryRecord> list) {
                                        PMUtils.log(TAG, Log.INFO,
                                                "startServiceConnection queryPurchaseHistoryAsync onPurchaseHistoryResponse: " +
                                                        "response code: " + billingResult.getResponseCode());
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            if (list == null || list.isEmpty()) {
                                                pmActivity.continueAfterBillingSetup();
                                            } else {
                                                PMUtils.setSubscribedOnceToTrue();
                                                GuardianAuth.checkSubscriptionStatus(list, pmActivity);
                                            }
                                        } else {
                                            PMUtils.log(TAG, Log.WARN,
                                                    "startServiceConnection queryPurchaseHistoryAsync onPurchaseHistoryResponse: " +
                                                            "responseCode is NOT OK, response code: " + billingResult.getResponseCode());
                                            pmActivity.continueAfterBillingSetup();
                                        }
                                    }
                                });
                    } else {
                        pmActivity.continueAfterBillingSetup();
                    }

                    // match purchase with user account
                    List<Purchase> purchases = queryActiveSubscriptions();
                    GuardianAuth.linkPurchaseToUser(purchases);
                } else {
                    PMUtils.log(TAG, Log.WARN,
                            "startServiceConnection onBillingSetupFinished: " +
                                    "error starting connection, response code: " + billingResult.getResponseCode());
                    // A failed connection still lets the activity continue, so setup does not
                    // stall; no purchase checks run in that case.
                    pmActivity.continueAfterBillingSetup();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                PMUtils.log(TAG, Log.WARN, "startServiceConnection billing service disconnected.");
            }
        });
    }

    /**
     * Does nothing unless all three arguments are present, which is why populateSubscriptionPlans,
     * passing nulls, only loads plans. The sign-in page waits for a history query when the
     * subscribed-once flag is unset. That query can set the flag, and the page is set up whatever
     * its response code.
     */
    private void continueWithPageSetup(final String continueWith, final PageSetup pageSetup, final String messageDataToJs) {
        if (!PMUtils.nullOrEmpty(continueWith) && !PMUtils.nullOrEmpty(messageDataToJs) && pageSetup != null) {
            if (PMConfig.SUBSCRIPTION_PAGE.equals(continueWith)) {
                pageSetup.setupSubscriptionPage(messageDataToJs);
            } else if (PMConfig.SIGN_IN_PAGE.equals(continueWith)) {
                if (PMUtils.isSubscribedOnce()) {
                    pageSetup.setupSignInPage(messageDataToJs);
                } else {
                    billingClient.queryPurchaseHistoryAsync(
                            BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
                                @Override
                                public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                                    if (list != null && !list.isEmpty()) {
                                        PMUtils.setSubscribedOnceToTrue();
                                    }
                                    pageSetup.setupSignInPage(messageDataToJs);
                                }
                            });
                }
            }
        }
    }

    /**
     * Note: Only call this method from outside if continueWith has a valid value
     */
    void populateSubscriptionPlansIfNeededAndContinue(final String continueWith, final PageSetup pageSetup, final String messageDataToJs) {
        // The map is non-empty only after a successful query, so a failed or empty query leaves it
        // empty and the next call retries.
        if (!skuIdToSkuDetails.isEmpty()) { // already populated, nothing else needs to be done
            continueWithPageSetup(continueWith, pageSetup, messageDataToJs);
            return;
        }

        SkuDetailsParams.Builder params =
                SkuDetailsParams.newBuilder();
        // Only subscription-type products are requested, and only the IDs in
        // GuardianConfig.SUBSCRIPTIONS_SKU_LIST.
        params.setSkusList(GuardianConfig.SUBSCRIPTIONS_SKU_LIST)
                .setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // On a non-OK code or an empty list the map stays unchanged, but the
                        // callback still goes on to page setup with whatever the map holds.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            PMUtils.log(TAG, Log.WARN, "populateSubscriptionPlansIfNeededAndContinue onSkuDetailsResponse returned not OK BillingResponseCode" +
                                    " responseCode: " + billingResult.getResponseCode());
                        } else if (PMUtils.nullOrEmpty(skuDetailsList)) {
                            PMUtils.log(TAG, Log.WARN, "populateSubscriptionPlansIfNeededAndContinue onSkuDetailsResponse responseCode OK" +
                                    " but returned null or empty SKU list.");
                        } else {
                            String skuId;
                            for (SkuDetails skuDetails : skuDetailsList) {
                                skuId = skuDetails.getSku();
                                PMUtils.log(TAG, Log.INFO, "getSubscriptionPlans skuId: " + skuId);
                                // put replaces any earlier entry with the same product ID, so each
                                // ID keeps one entry.
                                skuIdToSkuDetails.put(skuId, skuDetails);
                            }
                        }
                        continueWithPageSetup(continueWith, pageSetup, messageDataToJs);
                    }
                });
    }

    void populateSubscriptionPlans() {
        populateSubscriptionPlansIfNeededAndContinue(null, null, null);
    }

    /**
     * Builds {"currentStatus":1,"plans":[...]} from the loaded details; with nothing loaded,
     * "plans" is an empty array. Any exception, such as a null title, is logged and yields null.
     */
    JSONObject getSubscriptionJson() {
        JSONObject output = new JSONObject();
        try {
            JSONArray plans = new JSONArray();

            for (SkuDetails skuDetails : skuIdToSkuDetails.values()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", skuDetails.getSku());
                // Only the first space-separated word of the title is kept, so a title of "Monthly
                // Plan (App)" becomes "Monthly".
                jsonObject.put("title", skuDetails.getTitle().split(" ")[0]);
                jsonObject.put("description", skuDetails.getDescription());
                jsonObject.put("subsPeriod", skuDetails.getSubscriptionPeriod());
                jsonObject.put("trialPeriod", skuDetails.getFreeTrialPeriod());
                jsonObject.put("price", skuDetails.getPrice());
                plans.put(jsonObject);
            }

            output.put("currentStatus", 1);
            output.put("plans", plans);
        } catch (Exception e) {
            PMUtils.logException(TAG, "getSubscriptionJson", e);
            return null;
        }

        return output;
    }

    /**
     * Returns null when the client is not ready or the purchase list is null. Otherwise it returns
     * every purchase that has a valid signature and the PURCHASED state. Unacknowledged ones are
     * added at once, while acknowledgement runs in the background.
     */
    List<Purchase> queryActiveSubscriptions() {
        if (!billingClient.isReady()) {
            PMUtils.log(TAG, Log.WARN, "queryActiveSubscriptions: Billing Client is not ready, " +
                    "startConnectionResponseCode: " + startConnectionResponseCode);
            return null;
        }

        // In this billing library, queryPurchases answers synchronously from the Play Store's
        // cached data rather than through a callback.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (purchasesResult.getPurchasesList() == null) {
            PMUtils.log(TAG, Log.DEBUG, "No purchases made");
            return null;
        }

        List<Purchase> output = new ArrayList<>();

        for (final Purchase purchase : purchasesResult.getPurchasesList()) {
            // The signature is checked before the state so that the log names a signature failure
            // first, even when the state is also wrong.
            boolean isValid = verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature());
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || !isValid) {
                final String logMessage = !isValid ?
                        "signature verification of purchase failed" :
                        "purchase state is not PurchaseState.PURCHASED";
                PMUtils.log(TAG, Log.WARN, logMessage + ", purchase: " + purchase.getOriginalJson());
                continue;
            }
            if (!purchase.isAcknowledged()) {
                PMUtils.log(TAG, Log.WARN, "queryActiveSubscriptions purchase is not acknowledged, purchase: " + purchase.getOriginalJson());
                final AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // On success, handlePurchase runs with loadHome false. This records analytics and
                // the Adjust event for the purchase without navigating away from the current
                // screen.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            PMUtils.log(TAG, Log.INFO, "queryActiveSubscriptions onAcknowledgePurchaseResponse " +
                                    "purchase acknowledged: " + purchase.getSku());
                            handlePurchase(purchase, false);
                        } else {
                            PMUtils.log(TAG, Log.WARN, "queryActiveSubscriptions onAcknowledgePurchaseResponse " +
                                    "failed to acknowledged purchase: " + purchase.getSku());
                        }
                    }
                });
            }
            // The purchase counts as active whether or not the background acknowledgement
            // succeeds.
            output.add(purchase);
        }

        return output;
    }

    /**
     * The outcome is not returned here; it arrives later in onPurchasesUpdated, and the result of
     * launchBillingFlow itself is ignored.
     */
    void initiatePurchaseFlow(SkuDetails skuDetails) {
        final BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        billingClient.launchBillingFlow(pmActivity, billingParams);
    }

    /**
     * A call also has the side effects of queryActiveSubscriptions, including acknowledgement of
     * unacknowledged purchases.
     */
    boolean hasAnyValidSubscription() {
        List<Purchase> subscriptions = queryActiveSubscriptions();
        if (subscriptions != null && !subscriptions.isEmpty()) {
            return true;
        }

        return GuardianAuth.hasValidSubscription;
    }

    /**
     * Records the purchase with PMAnalytics, tagged with its product ID, and with the Adjust
     * subscription event token, then sets the subscribed-once flag. loadHome is true only for
     * purchases arriving through onPurchasesUpdated.
     */
    private void handlePurchase(Purchase purchase, boolean loadHome) {
        PMUtils.log(TAG, Log.INFO, "Successfully purchased: " + purchase.getOriginalJson());

        Bundle bundle = new Bundle();
        bundle.putString(PMAnalytics.PARAM_SUB_PLAN_ID, purchase.getSku());
        PMAnalytics.logEvent(PMAnalytics.SUB_PLAN_PURCHASED, bundle);
        AdjustUtil.trackEvent(GuardianConfig.AdjustEvent.SUBSCRIPTION.getToken());

        PMUtils.setSubscribedOnceToTrue();
        if (loadHome) {
            pmActivity.loadHome(null);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {
        // Cancelled or failed flows, and an OK result with a null list, all go to the warning log
        // below.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (final Purchase purchase : purchases) {
                // Pending purchases and purchases already acknowledged are skipped, so no purchase
                // is reported twice from this path.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged()) {
                    continue;
                }
                boolean isValid = verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature());
                if (!isValid) {
                    PMUtils.log(TAG, Log.WARN, "signature verification of purchase failed: " + purchase.getPurchaseToken());
                    // The exception is thrown inside the listener callback and stops the loop, so
                    // any remaining purchases in this batch go unhandled.
                    throw new RuntimeException("Signature verification of purchase failed: " + purchase.getPurchaseToken());
                }


                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            PMUtils.log(TAG, Log.INFO, "onPurchasesUpdated onAcknowledgePurchaseResponse purchase acknowledged: " + purchase.getSku());
                            // A newly bought purchase loads the home page once Play confirms the
                            // acknowledgement; a failed acknowledgement only logs.
                            handlePurchase(purchase, true);
                        } else {
                            PMUtils.log(TAG, Log.WARN, "onPurchasesUpdated onAcknowledgePurchaseResponse purchase not acknowledged" +
                                    " sku: " + purchase.getSku() + " responseCode: " + billingResult.getResponseCode());
                        }
                    }
                });
            }
        } else {
            PMUtils.log(TAG, Log.WARN, "onPurchasesUpdated: response code: " + billingResult.getResponseCode());
        }
    }

    /**
     * Verifies that the data was signed with the given signature.
     *
     * @param signedData the signed JSONString (signed, not encrypted)
     * @param signature  the signature for the data, signed with the private key
     */
    private static boolean verifyValidSignature(String signedData, String signature) {
        // The argument is the app's Base64 public key. If it fails to parse, the IOException is
        // logged and the result is false.
        boolean isValidSignature;
        try {
            isValidSignature = verifyPurchase(
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoQclrFH0PLo2Cjh2O+UcFKQl2P+TV088QHuEtd7I8rVkSqAPzzJP8RSvvjdu2OZwIfNFf6Mhizf4C245eEwhXsJ6kAH8UW+0ggdhq0ja99wvEO/oLYoEIbAQu1AR9IjDo87k0Mmna3K9fhbdBvYC4QxZPRBTplpcmZrKNCfn2EwaqZdS1VMIZD6xc91sdS++IYXHmHWXym6ale/uvDRgiDIC5cCCryi8dy/PS+FYh/YKwOa2C3+wXCZoX5NVBEAnmSoLUfNTXrsRKpBFO0dOgwLuPhz3HSCiL/j5gNVQ1xSogTtNS3ELKSwa0rLxfIHVbKL8Z2f3hnfqur85HOofkQIDAQAB",
                    signedData, signature);
        } catch (IOException e) {
            PMUtils.logException(TAG, "verifyValidSignature", e);
            isValidSignature = false;
        }
        return isValidSignature;
    }

    /**
     * Verifies that the data was signed with the given signature.
     *
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param signedData      the signed JSON string (signed, not encrypted)
     * @param signature       the signature for the data, signed with the private key
     * @throws IOException if the key specification is invalid
     */
    private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
            throws IOException {
        // Missing data fails verification instead of throwing, so an empty signature from the
        // library yields false.
        if (TextUtils.isEmpty(signature) ||
                TextUtils.isEmpty(signedData) ||
                TextUtils.isEmpty(base64PublicKey)) {
            PMUtils.log(TAG, Log.WARN, "Purchase verification failed: missing data.");
            return false;
        }

        PublicKey key = generatePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
    }

    /**
     * Generates a PublicKey instance from a string containing the Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IOException if the key specification is invalid
     */
    private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            // X509EncodedKeySpec expects the key's encoded bytes, so the string must be a Base64
            // key in that form.
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            PMUtils.log(TAG, Log.WARN, msg);
            // An unparsable key is turned into an IOException, which verifyValidSignature catches
            // and turns into false.
            throw new IOException(msg);
        }
    }

    /**
     * Verifies that the signature matches the computed signature on the data.
     * Returns true if the data is correctly signed.
     *
     * @param publicKey  public key used for verifying
     * @param signedData signed data
     * @param signature  signature of the data
     * @return true if the data and signature match
     */
    private static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            // A signature that is not valid Base64 makes the check fail with false before any
            // crypto work.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            PMUtils.log(TAG, Log.WARN, "Base64 decoding failed.");
            return false;
        }
        try {
            Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlgorithm.initVerify(publicKey);
            // The check covers the exact UTF-8 bytes of the JSON string. Any change to the string,
            // even reformatting, makes the check fail.
            signatureAlgorithm.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (!signatureAlgorithm.verify(signatureBytes)) {
                PMUtils.log(TAG, Log.WARN, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            // An invalid key or a signature error is logged and falls through to the false at the
            // end; only a missing algorithm throws.
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            PMUtils.log(TAG, Log.WARN, "Invalid key specification.");
        } catch (SignatureException e) {
            PMUtils.log(TAG, Log.WARN, "Signature exception.");
        }
        return false;
    }

} // Billing end
