/*
 * Runs a social sign-in with one of three providers and hands the resulting token to the
 * activity's signIn call. init picks the provider from a lowercase name. Google goes through the
 * account picker and then a background token request, Facebook goes through the SDK login manager
 * and its callback, and Apple goes through a web page in a dialog whose redirect URL carries the
 * token. Each path ends in onSocialSignInSuccess, which packs the token under a per-provider key
 * and then signs the provider out, or in onSocialSignInError, which shows a provider-specific
 * message. The hosting activity must forward its results to onActivityResult for the Google and
 * Facebook flows to finish.
 */
package com.brilaria.puzzleme;

import android.accounts.Account;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

import uk.co.albeno.puzzles.GuardianConfig;
import uk.co.albeno.puzzles.R;

class SocialSignIn {
  private static final String TAG = "SocialSignIn";

  /**
   * The lowercase form of each constant's name is the platform string accepted by init and passed
   * on to the activity's signIn, so renaming a constant changes both.
   */
  private enum Platform {FACEBOOK, GOOGLE, APPLE}

  private static final String SCOPE_GOOGLE_SIGN_IN
      = "oauth2:https://www.googleapis.com/auth/plus.login";

  /**
   * Request code for the Google account picker; onActivityResult matches results against it, so it
   * must not clash with other request codes the activity uses.
   */
  static final int RC_GOOGLE_SIGN_IN = 101;

  private final PMActivity pmActivity;
  /**
   * Created anew on each Facebook sign-in and used by onActivityResult to route Facebook results;
   * it stays null until the first Facebook flow starts.
   */
  private CallbackManager fbCallbackManager;
  /**
   * Set by init and read in onSocialSignInSuccess, so the value from the most recent init applies
   * to whichever flow finishes.
   */
  private boolean gotoSubscribe = false; //default value

  SocialSignIn(PMActivity pmActivity) {
    this.pmActivity = pmActivity;
  }

  /**
   * Signs out locally after the token has been handed over, so the next sign-in starts fresh;
   * Google sign-out is asynchronous and only logged when done, and for Apple nothing is cleared
   * here.
   */
  private void removeSocialSignInAccessToken(Platform platform) {
    PMUtils.log(TAG, Log.INFO, "Removing access token for platform: " + platform.name());
    if (platform == Platform.GOOGLE) {
      GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
          .requestId()
          .requestEmail()
          .build();
      GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(pmActivity, gso);
      googleSignInClient.signOut().addOnCompleteListener(pmActivity, new OnCompleteListener<Void>() {
        @Override
        public void onComplete(Task<Void> task) {
          PMUtils.log(TAG, Log.INFO, "removeSocialSignInAccessToken removed Google access token.");
        }
      });
    } else if (platform == Platform.FACEBOOK) {
      LoginManager.getInstance().logOut();
      AccessToken.setCurrentAccessToken(null);
    }
  }

  /**
   * The platform's lowercase name, e.g. "google", and a JSON object with one entry mapping that
   * provider's token key to the token are passed to the activity. The sign-out at the end still
   * runs if building the object or the signIn call throws, because the exception is caught and
   * only logged.
   */
  private void onSocialSignInSuccess(Platform platform, String accessToken) {
    PMUtils.log(TAG, Log.INFO, "onSocialSignInSuccess platform: " + platform);
    try {
      JSONObject socialSignInQueryParameterObject = new JSONObject();
      if (platform == Platform.FACEBOOK) {
        socialSignInQueryParameterObject.put(GuardianConfig.FACEBOOK_ACCESS_TOKEN_PARAM, accessToken);
      } else if (platform == Platform.GOOGLE) {
        socialSignInQueryParameterObject.put(GuardianConfig.GOOGLE_ACCESS_TOKEN_PARAM, accessToken);
      } else if (platform == Platform.APPLE) {
        socialSignInQueryParameterObject.put(GuardianConfig.APPLE_SIGN_IN_TOKEN_PARAM, accessToken);
      }

      PMUtils.log(TAG, Log.INFO, "onSocialSignInSuccess platform: " + platform.toString().toLowerCase());
      pmActivity.signIn(platform.toString().toLowerCase(), socialSignInQueryParameterObject, gotoSubscribe);
    } catch (Exception e) {
      PMUtils.logException(TAG, "onSocialSignInSuccess error", e);
    }

    removeSocialSignInAccessToken(platform);
  }

  private void onSocialSignInError(Platform platform) {
    PMUtils.log(TAG, Log.WARN, "onSocialSignInError platform: " + platform);

    // This fallback only shows if a new enum constant is added without a matching case below.
    String errorMessage = "Unknown error";
    switch (platform) {
      case GOOGLE:
        errorMessage = GuardianConfig.GOOGLE_SIGN_IN_ERROR;
        break;
      case FACEBOOK:
        errorMessage = GuardianConfig.FACEBOOK_SIGN_IN_ERROR;
        break;
      case APPLE:
        errorMessage = GuardianConfig.APPLE_SIGN_IN_ERROR;
        break;
    }
    pmActivity.showErrorNotification(errorMessage);
  }

  // once the user is signed in with Google, request an access token for their account
  // on a background thread
  private void getGoogleAccessTokenAndContinue(final Account account) {
    // The token request blocks, so it runs on a new thread; the success and error handlers it
    // calls therefore also run on that thread rather than the UI thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          String accessToken = GoogleAuthUtil.getToken(pmActivity, account, SCOPE_GOOGLE_SIGN_IN);
          onSocialSignInSuccess(Platform.GOOGLE, accessToken);
        } catch (Exception e) {
          PMUtils.logException(TAG,
              "exception in getGoogleAccessTokenAndContinue while getting google access token", e);
          onSocialSignInError(Platform.GOOGLE);
        }
      }
    }).start();
  }

  private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
    try {
      // getResult rethrows a sign-in failure as an ApiException; an account without an Android
      // Account object is also treated as an error because the token request needs one.
      final GoogleSignInAccount account = completedTask.getResult(ApiException.class);
      if (account != null && account.getAccount() != null) {
        getGoogleAccessTokenAndContinue(account.getAccount());
      } else {
        onSocialSignInError(Platform.GOOGLE);
      }
    } catch (ApiException e) {
      // The ApiException status code indicates the detailed failure reason.
      // Please refer to the GoogleSignInStatusCodes class reference for more information.
      if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
        PMUtils.log(TAG, Log.WARN, "handleGoogleSignInResult sign in cancelled.");
      } else {
        PMUtils.logException(TAG, "exception in handleGoogleSignInResult", e);
        onSocialSignInError(Platform.GOOGLE);
      }
    }
  }

  private void initGoogleSignIn() {
    PMUtils.log(TAG, Log.INFO, "initGoogleSignIn: starting Google sign in flow.");

    // A previously signed-in account skips the picker and goes straight to the token request.
    final GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(pmActivity);
    if (lastSignedInAccount != null && lastSignedInAccount.getAccount() != null) {
      getGoogleAccessTokenAndContinue(lastSignedInAccount.getAccount());
    } else {
      PMUtils.log(TAG, Log.DEBUG, "initGoogleSignIn: not logged in");

      // The token that is finally passed on is the OAuth access token fetched later in
      // getGoogleAccessTokenAndContinue, not the ID token requested here.
      GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
          .requestIdToken(pmActivity.getResources().getString(R.string.google_server_client_id))
          .requestEmail()
          .build();
      GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(pmActivity, gso);
      Intent signInIntent = googleSignInClient.getSignInIntent();
      // The result returns through the activity, which must pass it to this class's
      // onActivityResult with RC_GOOGLE_SIGN_IN for the flow to continue.
      pmActivity.startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
    }
  }

  private void initFacebookSignIn() {
    PMUtils.log(TAG, Log.INFO, "initFacebookSignIn: starting Facebook sign in flow.");

    // A fresh callback manager per attempt; the callback registered here only fires if the
    // activity forwards the login result to onActivityResult.
    fbCallbackManager = CallbackManager.Factory.create();
    LoginManager.getInstance().registerCallback(fbCallbackManager,
        new FacebookCallback<LoginResult>() {

          @Override
          public void onSuccess(LoginResult loginResult) {
            PMUtils.log(TAG, Log.INFO, "initFacebookSignIn: FB login successful.");
            onSocialSignInSuccess(Platform.FACEBOOK, loginResult.getAccessToken().getToken());
          }

          @Override
          public void onCancel() {
            // Cancelling shows no error, matching a cancelled Google sign-in.
            PMUtils.log(TAG, Log.INFO, "initFacebookSignIn: cancel");
          }

          @Override
          public void onError(FacebookException exception) {
            PMUtils.log(TAG, Log.WARN, "initFacebookSignIn: FB login unsuccessful: " + exception.toString());
            onSocialSignInError(Platform.FACEBOOK);
          }
        });

    // Asks for basic profile and email read permissions; the outcome reaches the callback
    // registered above.
    LoginManager.getInstance().logInWithReadPermissions(
        pmActivity, Arrays.asList("public_profile", "email"));
  }

  private void initAppleSignIn() {
    PMUtils.log(TAG, Log.INFO, "initAppleSignIn: starting Apple sign in flow.");

    // show progress spinner to handle behavior when webview hangs
    // both show() and loadUrl() have to run on the UI thread
    pmActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // show progress bar before webview is ready
        final Dialog appleSignInDialog = new Dialog(pmActivity);
        // The dialog first shows a progress bar on white, and onPageFinished later swaps its
        // content for the web view.
        appleSignInDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        appleSignInDialog.setContentView(R.layout.progress_bar);
        appleSignInDialog.show();

        // size of screen
        DisplayMetrics displayMetrics = new DisplayMetrics();
        pmActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // layout parameters
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(Objects.requireNonNull(appleSignInDialog.getWindow()).getAttributes());
        layoutParams.width = width;
        // Full screen width and 80% of the height; e.g. a 1080x1920 screen gives a 1080x1536
        // dialog.
        layoutParams.height = (int) (height * 0.8f);
        appleSignInDialog.getWindow().setAttributes(layoutParams);

        // create the webview, appleSignInUrl will be loaded to handle Apple Sign In
        final WebView webView = new WebView(pmActivity);
        webView.getSettings().setJavaScriptEnabled(true);
        final String appleSignInUrl = GuardianConfig.getAppleSignInUrl();
        // A missing URL closes the dialog and reports an Apple error before any page loads.
        if (appleSignInUrl == null) {
          PMUtils.log(TAG, Log.WARN, "initAppleSignIn: appleSignInUrl is null.");
          appleSignInDialog.dismiss();
          onSocialSignInError(Platform.APPLE);
          return;
        }

        webView.setWebViewClient(new WebViewClient() {
          @Override
          public void onPageFinished(WebView view, String url) {
            // show webview when it is ready
            appleSignInDialog.setContentView(webView);
          }

          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URLs under the sign-in URL load inside the web view by returning false, the redirect
            // URL is intercepted to read the token, and anything else opens externally; returning
            // true stops the web view from loading that URL itself.
            if (url.startsWith(appleSignInUrl)) {
              return false;
            } else if (url.startsWith("https://id.publisher.example/auth/apple/auth-redirect")) {
              Uri redirectUri = Uri.parse(url);
              // The token is read from the redirect's query parameter named by the same config key
              // used later when passing it on; the dialog closes whether or not the token is
              // present.
              String appleSignInToken = redirectUri.getQueryParameter(GuardianConfig.APPLE_SIGN_IN_TOKEN_PARAM);
              appleSignInDialog.dismiss();
              if (appleSignInToken == null) {
                PMUtils.log(TAG, Log.WARN, "Apple sign in redirected to redirect_uri without access token");
                onSocialSignInError(Platform.APPLE);
              } else {
                onSocialSignInSuccess(Platform.APPLE, appleSignInToken);
              }
              return true;
            } else {
              // open any other page in an external activity
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              // The external page opens outside the dialog, which stays open.
              pmActivity.startActivity(intent);
              return true;
            }
          }

          @Override
          public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            // getDescription is only called on API 23 and above; older devices log an empty
            // description.
            PMUtils.log(TAG, Log.WARN, "initAppleSignIn onReceivedError error: " +
                ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? rerr.getDescription().toString() : ""));

            // A load error of the page itself ends the flow with the dialog closed and an error
            // shown; a failed image or script of the page does not.
            if (req.isForMainFrame()) {
              appleSignInDialog.dismiss();
              onSocialSignInError(Platform.APPLE);
            }
          }
        });

        // Loaded only after the client is set, so that navigations from this page reach the
        // handlers above.
        webView.loadUrl(appleSignInUrl);
      }
    });
  }

  /**
   * platform is compared against lowercase enum names, e.g. "apple" starts the Apple flow; any
   * other string, including "Apple", is only logged, and a null platform throws.
   */
  void init(final String platform, final boolean gotoSubscribe) {
    this.gotoSubscribe = gotoSubscribe;

    if (platform.equals(Platform.FACEBOOK.toString().toLowerCase())) {
      initFacebookSignIn();
    } else if (platform.equals(Platform.GOOGLE.toString().toLowerCase())) {
      initGoogleSignIn();
    } else if (platform.equals(Platform.APPLE.toString().toLowerCase())) {
      initAppleSignIn();
    } else {
      PMUtils.log(TAG, Log.WARN, "Social sign in init called with unknown platform: " + platform);
    }
  }

  /**
   * Results for other request codes are ignored; the Facebook branch uses the callback manager
   * created by the latest initFacebookSignIn.
   */
  void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == RC_GOOGLE_SIGN_IN) {
      // The Task returned from this call is always non null
      Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
      handleGoogleSignInResult(task);
    } else if (FacebookSdk.isFacebookRequestCode(requestCode)) {
      fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
  }
}
