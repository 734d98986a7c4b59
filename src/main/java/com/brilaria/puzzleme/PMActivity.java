/*
 * Hosts the app's puzzle screens in a WebView and connects them to native sign-in, billing,
 * printing, sharing and email. onCreate builds the helpers and both WebViews, shows a loader and
 * creates Billing last; continueAfterBillingSetup removes that loader and picks the first page:
 * landing, a deep-linked puzzle, or home. After each page load, the main view's onPageFinished
 * matches the URL prefix against the PMConfig pages and hands it to PageSetup, sometimes going
 * through Billing first. A hidden second WebView loads print pages, receives puzzle data by
 * injected script, and is printed by doWebViewPrint. Loads, script calls, back navigation and
 * printing are posted to the view's thread, so background callbacks can trigger them.
 */
package com.brilaria.puzzleme;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.FacebookSdk;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;

import org.json.JSONObject;

import uk.co.albeno.puzzles.GuardianAuth;
import uk.co.albeno.puzzles.GuardianConfig;
import uk.co.albeno.puzzles.R;

public class PMActivity extends AppCompatActivity {
    private static final String TAG = "PMActivity";

    /**
     * Root frame that showLoader inflates the progress bar into and that dismissLoader removes it
     * from.
     */
    private FrameLayout layout;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Hidden view used only to render print pages. It is never made visible; it is only handed to
     * the print framework.
     */
    private WebView printWebView;

    /**
     * Assigned at the very end of onCreate. onPageFinished, the gatekeeping methods and
     * successfulSignIn read it, so they depend on onCreate having finished.
     */
    public Billing billing;
    public WebView webView;
    /**
     * Exposed to the scripts of both WebViews under the name JSInterface. applySettingsToWebView
     * registers it, so onCreate must create it before either view is set up.
     */
    JSInterface jsInterface;
    private SocialSignIn socialSignIn;
    PageSetup pageSetup;

    /**
     * Callback pair given to GuardianAuth sign-in and sign-up. onSuccess receives the resulting
     * uid, and onError receives a message that is shown inside the page.
     */
    public interface AuthHandler {
        void onSuccess(String uid);
        void onError(String message);
    }

    /**
     * Gives both WebViews the same setup. Scripts and DOM storage are on, and file-URL pages may
     * reach other file and universal origins. Pinch zoom works without on-screen buttons. Text
     * zoom is fixed at 100 so the system font scale does not resize page text. The user agent has
     * a fixed app suffix appended.
     */
    private void applySettingsToWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setTextZoom(100);
        // The composed agent string is read back in setupWebView and passed to
        // PMUtils.setUserAgent, so it has to be set before that call.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + GuardianConfig.PM_USER_AGENT_SUFFIX + "/1.4.1 build 50");
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setClickable(true);
        // Registering the bridge before anything loads makes it available to the scripts of the
        // first page.
        webView.addJavascriptInterface(jsInterface, "JSInterface");
    }

    /**
     * Pull-to-refresh does no native reload. It asks the page to refresh itself from the last sync
     * time, then hides the spinner at once, because the script runs later and reports nothing
     * back.
     */
    private void setupSwipeRefresh() {
        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // For example, with a last sync value of 5000 the script becomes window.since =
                // 5000; window.refreshHandler();
                String js = "window.since = " + PMUtils.getLastPmdSyncedTsMillis() + "; window.refreshHandler();";
                evaluateJavaScriptInWebView("onRefresh", js);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }
    
    /**
     * Sends web links out of the app and dispatches each finished page to the matching PageSetup
     * method by URL prefix.
     */
    private void setupWebView() {
        webView = findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {
            // Probes for the Chrome package. getPackageInfo throws when the package is absent, and
            // any exception counts as not installed.
            private boolean isChromeInstalled() {
                boolean isChromeInstalled = false;
                try {
                    getPackageManager().getPackageInfo("com.android.chrome", 0);
                    isChromeInstalled = true;
                } catch (Exception e) {
                }
                return isChromeInstalled;
            }

            // Delegates unchanged, so no request is intercepted.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only http and https URLs leave the WebView. Other schemes, such as the app's own
                // file pages, return false so the WebView loads them itself.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    try {
                        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                        // When Chrome is present the tab is pinned to it. Otherwise the custom tab
                        // goes to whatever handler the system chooses.
                        if (isChromeInstalled()) {
                            customTabsIntent.intent.setPackage("com.android.chrome");
                        }
                        customTabsIntent.launchUrl(PMActivity.this, Uri.parse(url));
                    } catch (Exception e) {
                        PMUtils.logException(TAG, "Exception while opening a link in in-app browser: " + url, e);
                        // If the custom tab cannot launch, the URL is handed to any app that can
                        // view it.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    // Returning true tells the WebView the URL was handled, so the current page
                    // stays where it is.
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Refresh is switched off for every page and switched back on only in the home
                // branch, so pull-to-refresh works on home alone.
                swipeRefreshLayout.setEnabled(false);
                // The prefix checks run in order and the first match wins. A URL that starts with
                // two configured prefixes is handled by the earlier branch.
                if (url.startsWith(PMConfig.CROSSWORD_PAGE)
                        || url.startsWith(PMConfig.SUDOKU_PAGE)
                        || url.startsWith(PMConfig.CODEWORD_PAGE)) {
                    pageSetup.setupPlayerPage(url);
                } else if (url.startsWith(PMConfig.HOME_PAGE)) {
                    swipeRefreshLayout.setEnabled(true);
                    pageSetup.setupHomePage(url);
                } else if (url.startsWith(PMConfig.CAL_PICKER_PAGE)) {
                    pageSetup.setupCalendarPickerPage(url);
                } else if (url.startsWith(PMConfig.LIST_PICKER_PAGE)) {
                    pageSetup.setupListPickerPage(url);
                } else if (url.startsWith(PMConfig.SEARCH_PAGE)) {
                    pageSetup.setupSearchPage(url);
                } else if (url.startsWith(PMConfig.SUBSCRIPTION_PAGE)) {
                    // If no plan details are loaded yet, or the user has never subscribed, the
                    // page goes through Billing, which receives pageSetup and the URL to continue
                    // with. Otherwise the page is set up directly.
                    if (billing.skuIdToSkuDetails.isEmpty() || !PMUtils.isSubscribedOnce()) {
                        billing.populateSubscriptionPlansIfNeededAndContinue(
                                PMConfig.SUBSCRIPTION_PAGE, pageSetup, url);
                    } else {
                        pageSetup.setupSubscriptionPage(url);
                    }
                } else if (url.startsWith(PMConfig.SIGN_IN_PAGE)) {
                    // The sign-in page only needs plan details to be present. Unlike the
                    // subscription page, subscription history is not checked here.
                    if (billing.skuIdToSkuDetails.isEmpty()) {
                        billing.populateSubscriptionPlansIfNeededAndContinue(
                                PMConfig.SIGN_IN_PAGE, pageSetup, url);
                    } else {
                        pageSetup.setupSignInPage(url);
                    }
                } else if (url.startsWith(PMConfig.SIGN_UP_PAGE)) {
                    pageSetup.setupSignUpPage(url);
                } else if (url.startsWith(PMConfig.LANDING_PAGE)
                        || url.startsWith(PMConfig.PRIVACY_SETTINGS_PAGE)) {
                    pageSetup.setupPrivacyPage(url);
                } else {
                    // An unmatched page gets no setup; only a warning is logged.
                    PMUtils.log(TAG, Log.WARN, "onPageFinished unknown page opened.");
                }
            }
        });

        // Settings are applied after the client is set and before anything loads, because the next
        // line reads a user agent that must already include the suffix.
        applySettingsToWebView(webView);
        PMUtils.setUserAgent(webView.getSettings().getUserAgentString());
        setupSwipeRefresh();
    }

    /**
     * The print view stays GONE. When a crossword, sudoku or codeword print page finishes loading,
     * the handler logs an analytics event, injects the stored puzzle data, and calls the page's
     * onReady.
     */
    private void setupPrintWebView() {
        printWebView = findViewById(R.id.print_web_view);
        printWebView.setVisibility(View.GONE);
        printWebView.setWebChromeClient(new WebChromeClient());
        printWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (url.startsWith(PMConfig.CROSSWORD_PRINT_PAGE)
                        || url.startsWith(PMConfig.SUDOKU_PRINT_PAGE)
                        || url.startsWith(PMConfig.CODEWORD_PRINT_PAGE)) {
                    Uri uri = Uri.parse(url);
                    // set and id come from the print URL query, so whoever calls
                    // loadInPrintWebView must include both. Any missing parameter is null and is
                    // passed on as null.
                    String set = uri.getQueryParameter("set");
                    String id = uri.getQueryParameter("id");

                    // The generic name is only a default. The three prefixes checked below are the
                    // same as in the outer condition, so one specific event name always replaces
                    // it.
                    String printAnalyticsEventName = "print";
                    if (url.startsWith(PMConfig.CROSSWORD_PRINT_PAGE)) {
                        printAnalyticsEventName = PMAnalytics.CROSSWORD_PRINT;
                    } else if (url.startsWith(PMConfig.SUDOKU_PRINT_PAGE)) {
                        printAnalyticsEventName = PMAnalytics.SUDOKU_PRINT;
                    } else if (url.startsWith(PMConfig.CODEWORD_PRINT_PAGE)) {
                        printAnalyticsEventName = PMAnalytics.CODEWORD_PRINT;
                    }
                    Bundle extraParams = new Bundle();
                    extraParams.putString("id", id);
                    extraParams.putString("set", set);
                    PMAnalytics.logEvent(printAnalyticsEventName, extraParams);

                    // The puzzle data read from the files directory is assigned to window.rawc
                    // before onReady runs, so the page's ready handler can read it.
                    String dataJson = "window.rawc = '"
                            + Puzzle.PuzzleHelper.getRawC(getFilesDir(), set, id) + "';";
                    dataJson += "window.onReady();";
                    // Uses the view passed in, which is printWebView itself.
                    view.evaluateJavascript(dataJson, null);
                }
            }
        });
        applySettingsToWebView(printWebView);
    }

    /**
     * Runs on the UI thread, so it can be called from any thread. Each call adds one more progress
     * bar to layout.
     */
    public void showLoader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.progress_bar, layout);
            }
        });
    }

    public void dismissLoader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The lookup returns the first view with this id, so each call removes at most one
                // loader added by showLoader.
                View progressBar = findViewById(R.id.progress_bar_layout);
                layout.removeView(progressBar);
            }
        });
    }

    /**
     * Posts the load to the WebView's thread so it can be called from background callbacks. A
     * failure is logged rather than thrown, because it happens later on that thread.
     */
    public void loadInWebView(final String page) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.loadUrl(page);
                } catch (Exception e) {
                    PMUtils.logException(TAG, "loadInWebView: " + page, e);
                }
            }
        });
    }

    /**
     * If there is no uid, nothing loads. For example, uid u1 with scrollTo s2 gives
     * HOME_PAGE?uid=u1&scrollTo=s2; a null scrollTo leaves just the uid.
     */
    public void loadHome(String scrollTo) {
        String uid = PMUtils.getUid();
        if (uid == null) {
            return;
        }

        String page = PMConfig.HOME_PAGE + "?uid=" + uid;
        if (scrollTo != null) {
            page += "&scrollTo=" + scrollTo;
        }
        loadInWebView(page);
    }

    /**
     * Maps the type name to a player page and builds its URL. A null or unknown type leaves page
     * null, so nothing loads.
     */
    private void loadPuzzle(String id, String set, String puzzleType, String playId) {
        String uid = PMUtils.getUid();
        String page = null;

        if (puzzleType != null) {
            // Both sides are lowercased, so any letter case of the enum's name matches.
            if (Puzzle.Type.SUDOKU.toString().toLowerCase().equals(puzzleType.toLowerCase())) {
                page = PMConfig.SUDOKU_PAGE;
            } else if (Puzzle.Type.CROSSWORD.toString().toLowerCase().equals(puzzleType.toLowerCase())) {
                page = PMConfig.CROSSWORD_PAGE;
            } else if (Puzzle.Type.CODEWORD.toString().toLowerCase().equals(puzzleType.toLowerCase())) {
                page = PMConfig.CODEWORD_PAGE;
            } else {
                PMUtils.log(TAG, Log.WARN, "Unknown puzzle type: " + puzzleType);
            }
        }

        if (page == null) {
            return;
        }

        try {
            // id, set and uid are URL-encoded, and embed=1 is always added. For example, id 12,
            // set quick and uid u1 give page?id=12&set=quick&uid=u1&embed=1; a non-null playId is
            // appended after that.
            String url = page + "?id=" + Uri.encode(id) + "&set=" + Uri.encode(set)
                    + "&uid=" + Uri.encode(uid) + "&embed=1";
            if (playId != null) {
                url += "&playId=" + Uri.encode(playId);
            }

            loadInWebView(url);
        } catch (Exception e) {
            PMUtils.logException(TAG, "loadPuzzle id: " + id + " set: " + set + " puzzleType: " + page
                     + " playId: " + playId, e);
        }
    }

    public void loadSubscriptionPage() {
        loadInWebView(PMConfig.SUBSCRIPTION_PAGE);
    }

    /**
     * Decides whether a puzzle may open. A subscriber must be signed in to play. Without a
     * subscription, the trial period or the free puzzle of the day lets even a signed-out user
     * play. Otherwise a signed-out user goes to sign-in flagged to continue to subscribing, and a
     * signed-in user goes straight to the subscription page.
     */
    public void checkSignInAndSubscriptionAndLoadPuzzle(String id, String set, String puzzleType,
                                                        String playId) {

        boolean isInTrialPeriod = PMUtils.isInTrialPeriod();
        boolean hasSubscription = billing.hasAnyValidSubscription();
        boolean isSignedIn = PMUtils.isSignedIn();

        if (hasSubscription) {
            if (!isSignedIn) {
                // A signed-out subscriber is sent to sign-in without the subscribe flag, and this
                // method does not open the requested puzzle afterwards.
                loadInWebView("file:///android_asset/guardian/sign-in.html");
            } else {
                loadPuzzle(id, set, puzzleType, playId);
            }
        } else if (isInTrialPeriod || DBUtil.isFreePuzzleOfDay(id, set)) {
            loadPuzzle(id, set, puzzleType, playId);
        } else {
            if (!isSignedIn) {
                loadInWebView("file:///android_asset/guardian/sign-in.html?gotoSubscribe=1");
            } else {
                loadSubscriptionPage();
            }
        }
    }

    /**
     * Loads a page in the hidden print view. That view's onPageFinished handles data injection
     * once the page is ready.
     */
    public void loadInPrintWebView(final String page) {
        printWebView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    printWebView.loadUrl(page);
                } catch (Exception e) {
                    PMUtils.logException(TAG, "loadInPrintWebView: " + page, e);
                }
            }
        });
    }

    /**
     * doWebViewPrint prints whatever the print view currently shows. The adapter is created on
     * that view's thread, and the job uses default print attributes.
     */
    void doWebViewPrint() {
        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
        // The app name with Document appended labels both the adapter and the print job.
        final String jobName = getString(R.string.app_name) + " Document";

        printWebView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    PrintDocumentAdapter printAdapter =
                            printWebView.createPrintDocumentAdapter(jobName);
                    printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
                } catch (Exception e) {
                    PMUtils.logException(TAG, "doWebViewPrint: ", e);
                }
            }
        });
    }

    /**
     * Sends plain text through a chooser. The title is used as the chooser heading and also as
     * both the title and subject extras, so receiving apps that read either field show it.
     */
    void share(String text, String title) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TITLE, title);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        Intent shareIntent = Intent.createChooser(sendIntent, title);
        startActivity(shareIntent);
    }

    /**
     * Builds a feedback email whose body is the given text, then a blank feedback area, then debug
     * info. With a log file it uses ACTION_SEND with the file attached. Without one it uses
     * ACTION_SENDTO with a mailto URI so only mail apps respond.
     */
    void email(String emailId, String subject, String body, Boolean includeLog) {
        String emailBody = body;
        String bodyEllipsis = "\nYour feedback: \n\n\n\n\n";
        String debugInfo = PMUtils.getDebugInfoString(this);
        emailBody = emailBody + bodyEllipsis + debugInfo;

        File file = null;
        // includeLog is a boxed Boolean that is unboxed here, so callers must pass a non-null
        // value.
        if (includeLog) {
            // If this returns null, the email falls back to the mailto intent, just as when
            // includeLog is false.
            file = PMUtils.getLogFile(this, Log.INFO);
        }

        Intent intent = null;
        if (file != null) {
            intent = new Intent(Intent.ACTION_SEND);
            // From Android N on, sharing a file URI with another app fails, so the log goes
            // through a FileProvider content URI with read permission granted to the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Uri fileUri = FileProvider.getUriForFile(this,
                            "uk.co.albeno.puzzles", file);
                    intent.setDataAndType(fileUri, getContentResolver().getType(fileUri));
                    intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                    // If the provider cannot map the file, the raw file URI is attached instead
                    // and the exception is logged.
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    PMUtils.logException(TAG, "Exception when setting file param in email intent", e);
                }
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
        } else {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        }

        // Recipient, subject and body are set the same way for both kinds of intent.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailId});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, emailBody);
        startActivity(intent);
    }

    /**
     * Runs script in the main WebView on its thread and ignores any result. caller only labels the
     * log line when the call fails.
     */
    void evaluateJavaScriptInWebView(final String caller, final String js) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.evaluateJavascript(js, null);
                } catch (Exception e) {
                    PMUtils.logException(TAG,
                            "exception in evaluateJavaScriptInWebView caller: " + caller + "js: " + js, e);
                }
            }
        });
    }

    /**
     * Puts the window-variable script from PMUtils, built for the current subscription state, in
     * front of js, so js runs after those globals are set.
     */
    void setWindowVariablesAndEvaluateJS(String js) {
        boolean hasSubscription = billing.hasAnyValidSubscription();
        String windowVariables = PMUtils.getWindowVariables(hasSubscription);
        evaluateJavaScriptInWebView("setWindowVariablesAndEvaluateJS", windowVariables + js);
    }

    /**
     * Shows the message through the page's showErrorNotification with an empty first argument. It
     * is the error path for sign-in and sign-up.
     */
    public void showErrorNotification(String message) {
        // Quote the message as a JS string literal so quotes in it can't break the script
        String js = "showErrorNotification('', " + JSONObject.quote(message) + ");";
        evaluateJavaScriptInWebView( "showErrorNotification", js);
    }

    /**
     * Back navigation triggered from the page, run on the view's thread. Stepping back onto a
     * subscription, sign-in, sign-up or landing page is replaced by loading home. With no history,
     * home loads as well, and the index check returns when there is no earlier entry.
     */
    void goBack() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (webView.canGoBack()) {
                    WebBackForwardList webBackForwardList = webView.copyBackForwardList();
                    if (webBackForwardList.getCurrentIndex() <= 0) {
                        return;
                    }

                    // For example, with history home then puzzle and current index 1, the previous
                    // entry is home, which is not one of the listed pages, so the view goes back
                    // normally.
                    String backForwardUrl = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - 1).getUrl();
                    if (backForwardUrl.startsWith(PMConfig.SUBSCRIPTION_PAGE)
                            || backForwardUrl.startsWith(PMConfig.SIGN_IN_PAGE)
                            || backForwardUrl.startsWith(PMConfig.SIGN_UP_PAGE)
                            || backForwardUrl.startsWith(PMConfig.LANDING_PAGE)) {
                        loadHome(null);
                    } else {
                        webView.goBack();
                    }
                } else {
                    loadHome(null);
                }
            }
        });
    }

    /**
     * Removes the loader shown in onCreate and chooses the first page. Landing comes first until
     * the terms are accepted. Next is a deep-linked puzzle, when the launch intent carries set, id
     * and an allowed puzzleType. Otherwise the user goes home.
     */
    public void continueAfterBillingSetup() {
        dismissLoader();

        if (!PMUtils.isTosAccepted()) {
            // Loads directly rather than through loadInWebView, so this method must run on the UI
            // thread.
            webView.loadUrl(PMConfig.LANDING_PAGE);
            return;
        }

        Intent intent = getIntent();
        String set = intent.getStringExtra("set");
        String id = intent.getStringExtra("id");
        String playId = intent.getStringExtra("playId");
        String puzzleType = intent.getStringExtra("puzzleType");
        String referrer = intent.getStringExtra("referrer");

        // playId and referrer are optional and are added to the deep-link analytics event only
        // when present.
        if ((set != null) && (id != null) && (puzzleType != null)
                && (PMConfig.ALLOWED_PUZZLE_TYPES.contains(puzzleType))) {
            Bundle extraParams = new Bundle();
            extraParams.putString("set", set);
            extraParams.putString("id", id);
            extraParams.putString("puzzleType", puzzleType);
            if (playId != null) {
                extraParams.putString("playId", playId);
            }
            if (referrer != null) {
                extraParams.putString("referrer", referrer);
            }
            PMAnalytics.logEvent(PMAnalytics.DEEP_LINK, extraParams);

            checkSignInAndSubscriptionAndLoadPuzzle(id, set, puzzleType, playId);
        } else {
            loadHome(null);
        }
    }

    /**
     * Replaces the stored uid with the one sign-in returned, marks the user signed in, calls
     * DBUtil.changeUid with the old and new uid, records the provider and a registration event,
     * and then navigates.
     */
    private void successfulSignIn(String provider, String newUid, boolean gotoSubscribe) {
        // The old uid has to be read before setUid overwrites it, because changeUid needs both
        // values.
        String currentUid = PMUtils.getUid();
        PMUtils.setUid(newUid);
        PMUtils.setSignedIn(true);

        DBUtil.changeUid(currentUid, newUid);
        PMUtils.setSignInPlatform(provider);
        AdjustUtil.trackEvent(GuardianConfig.AdjustEvent.REGISTRATION.getToken());

        // When the flow started from a subscribe prompt, a user who already has a valid
        // subscription goes home and everyone else goes to the subscription page.
        if (gotoSubscribe) {
            if (billing.hasAnyValidSubscription()) {
                loadHome(null);
            } else {
                loadSubscriptionPage();
            }
        } else {
            loadHome(null);
        }
    }

    /**
     * Passes the page's credentials JSON to GuardianAuth. Success runs the shared post-sign-in
     * steps, and failure shows the message inside the page.
     */
    public void signIn(final String provider, JSONObject jsonObject, final boolean gotoSubscribe) {
        GuardianAuth.signIn(jsonObject, new AuthHandler() {
            @Override
            public void onSuccess(String uid) {
                successfulSignIn(provider, uid, gotoSubscribe);
            }

            @Override
            public void onError(String message) {
                showErrorNotification(message);
            }
        });
    }

    /**
     * Same flow as signIn but through the sign-up call; a new account is handled exactly like a
     * sign-in afterwards.
     */
    public void signUp(final String provider, JSONObject jsonObject, final boolean gotoSubscribe) {
        GuardianAuth.signUp(jsonObject, new AuthHandler() {
            @Override
            public void onSuccess(String uid) {
                successfulSignIn(provider, uid, gotoSubscribe);
            }

            @Override
            public void onError(String message) {
                showErrorNotification(message);
            }
        });
    }

    /**
     * Hands off to SocialSignIn. Its result comes back later through onActivityResult.
     */
    public void socialSignIn(String provider, boolean gotoSubscribe) {
        socialSignIn.init(provider, gotoSubscribe);
    }

    /**
     * The order matters. The bridge and helpers are built before the WebViews are configured,
     * storage and the database are set up before anything reads them, and Billing comes last,
     * after the loader is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allow free rotation on screens larger than normal
        int screenSize = this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Small and normal screens keep their default orientation; large and extra-large screens
        // get full sensor rotation.
        if (screenSize != Configuration.SCREENLAYOUT_SIZE_SMALL
                && screenSize != Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

        jsInterface = new JSInterface(this);
        socialSignIn = new SocialSignIn(this);
        pageSetup = new PageSetup(this);
        setContentView(R.layout.activity_webview);
        layout = findViewById(R.id.frame_layout);
        getWindow().setStatusBarColor(Color.parseColor(GuardianConfig.STATUS_BAR_COLOUR));

        PMUtils.initAppStorage(getApplicationContext());
        GuardianAuth.initAppStorage(getApplicationContext());
        PMUtils.initDataDirectory(getApplicationContext());
        DBUtil.initDB(getApplication());
        PMUtils.clearLogFiles(this);

        // Crash reporting, analytics and attribution start only when this check passes. The same
        // check also gates the Adjust resume and pause calls.
        if (PMUtils.isGaAllowed()) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
            PMAnalytics.init(getApplicationContext());
            PMAnalytics.enableAnalytics();
            AdjustUtil.initAdjust(this);
        }

        setupWebView();
        setupPrintWebView();
        PMUtils.setupNotifications(this);

        // The loader stays on screen until continueAfterBillingSetup dismisses it.
        showLoader();
        billing = new Billing(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On return to the foreground, home refreshes from the last sync time and the player pages
        // get a foreground event. URLs are matched with contains here, unlike the startsWith
        // checks elsewhere.
        if (webView != null && webView.getUrl() != null) {
            PMUtils.log(TAG, Log.INFO, "onResume webview url: " + webView.getUrl());
            if (webView.getUrl().contains(PMConfig.HOME_PAGE)) {
                String js = "window.since = " + PMUtils.getLastPmdSyncedTsMillis() + "; refreshHandler();";
                evaluateJavaScriptInWebView("onResume", js);
            } else if (webView.getUrl().contains(PMConfig.CROSSWORD_PAGE)
                    || webView.getUrl().contains(PMConfig.SUDOKU_PAGE)
                    || webView.getUrl().contains(PMConfig.CODEWORD_PAGE)) {
                evaluateJavaScriptInWebView( "onResume", "window.foregroundEventHandler();");
            }
        } else {
            // This warning also fires for a WebView that has no URL yet, for example before the
            // first load.
            PMUtils.log(TAG, Log.WARN, "onResume: webview is null.");
        }
        if (PMUtils.isGaAllowed()) {
            AdjustUtil.resumeAdjust();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only the player pages are told they are going to the background.
        if (webView != null && webView.getUrl() != null) {
            if (webView.getUrl().startsWith(PMConfig.CROSSWORD_PAGE)
                    || webView.getUrl().startsWith(PMConfig.SUDOKU_PAGE)
                    || webView.getUrl().startsWith(PMConfig.CODEWORD_PAGE)) {
                evaluateJavaScriptInWebView( "onPause", "window.backgroundEventHandler();");
            }
        }

        if (PMUtils.isGaAllowed()) {
            AdjustUtil.pauseAdjust();
        }
    }

    /**
     * System back closes the activity from home, or when the previous entry is the landing page
     * and the terms are not yet accepted. Otherwise the page runs its own back or close action.
     * With no history at all, the default handling applies.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            WebBackForwardList webBackForwardList = webView.copyBackForwardList();
            if (webBackForwardList.getCurrentIndex() <= 0) {
                return;
            }

            String backForwardUrl = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - 1).getUrl();
            if ((backForwardUrl.startsWith(PMConfig.LANDING_PAGE) && !PMUtils.isTosAccepted())
                || webView.getUrl().startsWith(PMConfig.HOME_PAGE)) {
                finish();
            } else {
                evaluateJavaScriptInWebView("onBackPressed", "triggerBackOrCloseClick();");
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only Google and Facebook sign-in results are forwarded; all other request codes are
        // ignored here.
        if (requestCode == SocialSignIn.RC_GOOGLE_SIGN_IN
                || FacebookSdk.isFacebookRequestCode(requestCode)) {
            socialSignIn.onActivityResult(requestCode, resultCode, data);
        }
    }
}
