/*
 * Client of the account server: form-encoded HTTPS POSTs with JSON answers. Each server call runs
 * on a new, unnamed thread and hands its outcome to the main looper through a Handler post. The
 * access token lives in the SharedPreferences opened by initAppStorage, which must run before the
 * token accessors, since guardianAuthStorage is null until then. checkSubscriptionStatus writes
 * its answer into the static hasValidSubscription from its background thread and then resumes
 * PMActivity's startup.
 */
package uk.co.albeno.puzzles;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.brilaria.puzzleme.PMActivity;
import com.brilaria.puzzleme.PMUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Client of the app's account server: sign-in and sign-up, the signed-in account's token, and the
 * server's word on the user's subscription.
 */
public final class GuardianAuth {
    private static final String TAG = "GuardianAuth";
    private static final String AUTH_SERVER_URL = "https://auth.puzzles.example/auth/";

    /**
     * Starts false; a failed check leaves it at its previous value, and an answer without the
     * field sets it to false.
     */
    public static boolean hasValidSubscription = false;

    /**
     * Null until initAppStorage; the token methods use it without a check.
     */
    private static SharedPreferences guardianAuthStorage = null;

    public enum Platform {
        GUARDIAN
    }

    private GuardianAuth() {}

    public static void initAppStorage(Context context) {
        // A second call only logs; the first storage stays and the new context is not used.
        if (guardianAuthStorage != null) {
            PMUtils.log(TAG, Log.WARN, "initAppStorage called when already initialised");
            return;
        }
        guardianAuthStorage = context.getSharedPreferences("GuardianAuthPreferences", Context.MODE_PRIVATE);
        PMUtils.log(TAG, Log.INFO, "initAppStorage successful");
    }

    public static String getUserAccessToken() {
        // Null when no token was stored or after deleteUserAccessToken.
        return guardianAuthStorage.getString("userAccessToken", null);
    }

    private static void setUserAccessToken(String token) {
        SharedPreferences.Editor editor = guardianAuthStorage.edit();
        editor.putString("userAccessToken", token);
        // apply updates the in-memory preferences at once and writes to disk later, so an
        // immediate getUserAccessToken already sees the token.
        editor.apply();
    }

    public static void deleteUserAccessToken() {
        SharedPreferences.Editor editor = guardianAuthStorage.edit();
        editor.remove("userAccessToken");
        editor.apply();
    }

    public static void signIn(JSONObject user, PMActivity.AuthHandler handler) {
        authenticate("sign-in", user, handler, GuardianConfig.SIGN_IN_DEFAULT_ERROR_MESSAGE,
                GuardianConfig.SIGN_IN_NETWORK_ERROR_MESSAGE);
    }

    public static void signUp(JSONObject user, PMActivity.AuthHandler handler) {
        authenticate("sign-up", user, handler, GuardianConfig.SIGN_UP_DEFAULT_ERROR_MESSAGE,
                GuardianConfig.SIGN_UP_NETWORK_ERROR_MESSAGE);
    }

    /**
     * Off the UI thread, posts the user's fields to the account server; the handler is called on
     * the UI thread.
     */
    private static void authenticate(final String path, final JSONObject user, final PMActivity.AuthHandler handler,
                                     final String defaultErrorMessage, final String networkErrorMessage) {
        // Unnamed, so it gets a default "Thread-N" name, which Host.settle waits for.
        new Thread(new Runnable() {
            public void run() {
                String uid = null;
                String errorMessage;
                try {
                    JSONObject response = postToServer(path, PMUtils.jsonToURI(user));
                    // Success needs both fields; the token is stored before the handler is posted,
                    // so onSuccess can already read it. A response with only one of the two is an
                    // error.
                    if (response.has("token") && response.has("uid")) {
                        setUserAccessToken(response.getString("token"));
                        uid = response.getString("uid");
                    }
                    // Used only when uid stays null: the server's message if it sent one, else the
                    // default.
                    errorMessage = response.optString("message", defaultErrorMessage);
                } catch (IOException e) {
                    PMUtils.logNetworkException(TAG, path, e);
                    errorMessage = networkErrorMessage;
                } catch (Exception e) {
                    PMUtils.logException(TAG, path, e);
                    errorMessage = defaultErrorMessage;
                }

                // Final copies for the anonymous class; exactly one of onSuccess and onError runs.
                final String newUid = uid;
                final String message = errorMessage;
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (newUid != null) {
                            handler.onSuccess(newUid);
                        } else {
                            handler.onError(message);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the store's purchase history to the account server, keeps its answer in
     * hasValidSubscription, then continues startup, also when the server cannot be reached.
     */
    public static void checkSubscriptionStatus(final List<PurchaseHistoryRecord> records, final PMActivity pmActivity) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    List<String> skus = new ArrayList<>();
                    List<String> purchaseTokens = new ArrayList<>();
                    for (PurchaseHistoryRecord record : records) {
                        skus.add(record.getSku());
                        purchaseTokens.add(record.getPurchaseToken());
                    }
                    JSONObject form = new JSONObject();
                    // The two lists are joined in the same order, so the i-th sku pairs with the
                    // i-th token; an empty history sends two empty strings.
                    form.put("skus", String.join(",", skus));
                    form.put("purchaseTokens", String.join(",", purchaseTokens));
                    JSONObject response = postToServer("subscription-status", PMUtils.jsonToURI(form));
                    // A null records list throws inside the try, is logged, and startup still
                    // continues.
                    hasValidSubscription = response.optBoolean("hasValidSubscription", false);
                } catch (IOException e) {
                    PMUtils.logNetworkException(TAG, "checkSubscriptionStatus", e);
                } catch (Exception e) {
                    PMUtils.logException(TAG, "checkSubscriptionStatus", e);
                }
                // Posted after the try in every case, so startup always continues, whether or not
                // the check succeeded.
                runOnUiThread(new Runnable() {
                    public void run() {
                        pmActivity.continueAfterBillingSetup();
                    }
                });
            }
        }).start();
    }

    public static void linkPurchaseToUser(final List<Purchase> purchases) {
        if (purchases == null || purchases.isEmpty()) {
            return;
        }
        // Read once on the caller's thread, so every purchase in this batch is linked to the same
        // uid.
        final String uid = PMUtils.getUid();
        new Thread(new Runnable() {
            public void run() {
                // One POST per purchase; a failure is logged and the loop goes on to the next
                // purchase, and answers are ignored.
                for (Purchase purchase : purchases) {
                    try {
                        JSONObject form = new JSONObject();
                        form.put("uid", uid);
                        form.put("sku", purchase.getSku());
                        form.put("purchaseToken", purchase.getPurchaseToken());
                        postToServer("link-purchase", PMUtils.jsonToURI(form));
                    } catch (IOException e) {
                        PMUtils.logNetworkException(TAG, "linkPurchaseToUser", e);
                    } catch (Exception e) {
                        PMUtils.logException(TAG, "linkPurchaseToUser", e);
                    }
                }
            }
        }).start();
    }

    private static void runOnUiThread(Runnable runnable) {
        // Always posts, even from the main thread, so the runnable runs later, never inline.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Posts a form-encoded body to the account server and returns its JSON answer, whatever the
     * status code; IOException when the server cannot be reached.
     */
    private static JSONObject postToServer(String path, String formBody) throws Exception {
        URL url = new URL(AUTH_SERVER_URL + path);
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        urlConnection.setRequestMethod("POST");
        // The body is the form text from PMUtils.jsonToURI, sent as UTF-8.
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        urlConnection.setRequestProperty("User-Agent", PMUtils.getUserAgent());
        urlConnection.setDoOutput(true);

        try (OutputStream os = urlConnection.getOutputStream()) {
            os.write(formBody.getBytes(StandardCharsets.UTF_8));
        }

        // Reading the status sends the request; an unreachable server surfaces here, or at
        // getOutputStream, as IOException.
        int statusCode = urlConnection.getResponseCode();
        if (statusCode != 200) {
            PMUtils.log(TAG, Log.WARN, "postToServer " + path + ": " + statusCode);
        }
        // With no error body, getErrorStream can be null; the reader then throws
        // NullPointerException, which callers handle as a non-network failure.
        InputStream stream = statusCode == 200 ? urlConnection.getInputStream() : urlConnection.getErrorStream();
        StringBuilder responseBuilder = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String inputLine;
            // readLine drops line breaks, which JSON never needs between tokens.
            while ((inputLine = br.readLine()) != null) {
                responseBuilder.append(inputLine);
            }
        }
        // A body that is not JSON throws JSONException, not IOException.
        return new JSONObject(responseBuilder.toString());
    }
}
