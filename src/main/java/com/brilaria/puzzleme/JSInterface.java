/*
 * Bridges the page's JavaScript to native code. Each @JavascriptInterface method takes strings or
 * booleans from the page and parses any JSON argument with org.json. It then forwards to the
 * PMActivity held in pmActivity, reads or writes through DBUtil and PMUtils, or builds a URL and
 * loads it. Data requests answer back by running script that sets window.responseJson and then
 * calls a named window callback, so the page must define that callback before asking. Every method
 * that parses JSON catches any exception and only logs it, so the page never receives an error.
 */
package com.brilaria.puzzleme;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.DatePicker;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

import uk.co.albeno.puzzles.GuardianAuth;
import uk.co.albeno.puzzles.GuardianConfig;

/**
 * Methods exposed to the JavaScript running in the web view.
 */
class JSInterface {

    private static final String TAG = "JSInterface";

    /**
     * Owning activity; navigation, dialogs, sign-in, billing and printing all go through it, and
     * its files directory is where puzzles and settings are saved.
     */
    private final PMActivity pmActivity;

    JSInterface(PMActivity pmActivity) {
        this.pmActivity = pmActivity;
    }

    @JavascriptInterface
    public void platformLoadHome(String defaultTab) {
        pmActivity.loadHome(defaultTab);
    }

    @JavascriptInterface
    public void platformGoBack() {
        pmActivity.goBack();
    }

    @JavascriptInterface
    public void platformLoadPuzzle(String set, String id, String type) {
        // The page sends (set, id, type) but the activity method takes the id first, so the first
        // two arguments are swapped here.
        pmActivity.checkSignInAndSubscriptionAndLoadPuzzle(id, set, type, null);
    }

    @JavascriptInterface
    public void platformLoadSearch() {
        pmActivity.loadInWebView(PMConfig.SEARCH_PAGE);
    }

    @JavascriptInterface
    public void platformShowSubscribe() {
        // Subscribing needs an account, so signed-out users are sent to the sign-in page with
        // gotoSubscribe=1 added to its query.
        if (!PMUtils.isSignedIn()) {
            pmActivity.loadInWebView(PMConfig.SIGN_IN_PAGE + "?gotoSubscribe=1");
        } else {
            pmActivity.loadSubscriptionPage();
        }
    }

    @JavascriptInterface
    public void platformLoadPicker(String paramsJson, String pickerType) {
        try {
            JSONObject paramsJsonObject = new JSONObject(paramsJson);
            String uid = PMUtils.getUid();
            String newUrl;
            // Any pickerType other than exactly "list-picker", including null, selects the
            // calendar picker.
            if ("list-picker".equals(pickerType))
                newUrl = PMConfig.LIST_PICKER_PAGE + "?uid=" + uid;
            else
                newUrl = PMConfig.CAL_PICKER_PAGE + "?uid=" + uid;

            Iterator<String> iter = paramsJsonObject.keys();
            while( iter.hasNext() ) {
                String key = iter.next();
                String value = paramsJsonObject.getString(key);
                // Each top-level key of paramsJson becomes a query parameter after the uid; only
                // the value is URL-encoded as UTF-8, and the key is appended as is. Example:
                // {"set":"quick"} with uid abc gives LIST_PICKER_PAGE?uid=abc&set=quick.
                newUrl += "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
            }
            // Add the current month and year if not already added:
            if( newUrl.startsWith(PMConfig.CAL_PICKER_PAGE) &&
                    !paramsJsonObject.has("month") ) {
                Calendar calendarForToday = PMUtils.getCalendarForStartOfDate(null, null, null);
                // Calendar.MONTH is 0-based, so in March this appends month=2, matching the
                // 0-based month the date picker below takes and returns.
                newUrl += "&month=" + calendarForToday.get(Calendar.MONTH);
                newUrl += "&year=" + calendarForToday.get(Calendar.YEAR);
            }
            pmActivity.loadInWebView(newUrl);
        } catch (Exception e) {
            // Malformed paramsJson is only logged, and no page is loaded.
            PMUtils.logException(TAG, "platformLoadPicker paramsJson: " + paramsJson +
                    " pickerType: " + pickerType, e);
        }
    }

    @JavascriptInterface
    public void platformLoadPrivacySettings() {
        pmActivity.loadInWebView(PMConfig.PRIVACY_SETTINGS_PAGE);
    }

    @JavascriptInterface
    public void platformSavePmdPdPpd(String responseJson, boolean updateRefreshTS) {
        try {
            // Each section is optional and handled only when its key is present; if a later
            // section throws, the sections before it stay saved.
            JSONObject responseJSONObject = new JSONObject(responseJson);
            if(responseJSONObject.has("metadata")) {
                JSONObject metadataJSONObject = responseJSONObject.getJSONObject("metadata");
                DBUtil.savePuzzleMetadata(metadataJSONObject);
            }
            if(responseJSONObject.has("puzzles")) {
                JSONObject puzzlesJSONObject = responseJSONObject.getJSONObject("puzzles");
                Puzzle.PuzzleHelper.savePuzzles(pmActivity.getFilesDir(), puzzlesJSONObject);
            }
            if(responseJSONObject.has("plays")) {
                JSONObject playsJSONObject = responseJSONObject.getJSONObject("plays");
                DBUtil.savePlays(playsJSONObject);
            }
            // The sync timestamp is updated after all the data has been saved.
            if(updateRefreshTS && responseJSONObject.has("timestamp")) {
                // The timestamp arrives as a string; a non-numeric value throws here after all
                // data is saved, which skips both the timestamp update and the home-page reload.
                PMUtils.setLastPmdSyncedTsMillis(Long.parseLong(responseJSONObject.getString("timestamp")));
                pmActivity.pageSetup.loadHomePageData(true);
            }
        } catch (Exception e) {
            PMUtils.logException(TAG, "platformSavePmdPdPpd: " +
                    "responseJson: " + responseJson +
                    "updateRefreshTS: " + updateRefreshTS, e);
        }
    }

    @JavascriptInterface
    public void platformPostPlayState(String playStateJsonString) {
        try {
            JSONObject playStateJsonObject = new JSONObject(playStateJsonString);
            // The snapshot is written locally before the server post, so the local copy already
            // exists if the post call throws.
            DBUtil.addOrUpdatePlaySnapshot(playStateJsonObject);
            PMUtils.postPlayStateToServer(playStateJsonObject);
        } catch(Exception e) {
            PMUtils.logException(TAG, "platformPostPlayState: " + playStateJsonString, e);
        }
    }

    @JavascriptInterface
    public void platformPostPlayStateAndGoBack(String playStateJsonString) {
        // platformPostPlayState catches its own failures, so the page is always navigated back,
        // even when saving or posting fails.
        platformPostPlayState(playStateJsonString);
        platformGoBack();
    }

    @JavascriptInterface
    public void platformFetchMetadataAndRenderCalendar(String set, String year, String month) {
        try {
            Pair<JSONObject, JSONObject> metadataAndPlayDataPair = DBUtil.getMetadataAndPlayDataByMonthAndYear(
                    set, year, month);
            JSONObject metadataJSONObject = metadataAndPlayDataPair.first;
            JSONObject playDataJSONObject = metadataAndPlayDataPair.second;

            JSONObject responseJSONObject = new JSONObject();
            responseJSONObject.put("metadata", metadataJSONObject);
            responseJSONObject.put("plays", playDataJSONObject);
            responseJSONObject.put("year", year);
            responseJSONObject.put("month", month);
            responseJSONObject.put("set", set);

            // The JSON is embedded in the script as an object literal and re-serialised in the
            // page, so window.responseJson ends up as a string; the script fails in the page if
            // window.updateCalendarCallback is not defined.
            String responseJavascript = "window.responseJson = JSON.stringify(" + responseJSONObject.toString() + ");";
            responseJavascript += "window.updateCalendarCallback();";
            pmActivity.evaluateJavaScriptInWebView("platformFetchMetadataAndRenderCalendar", responseJavascript);
        } catch (Exception e) {
            PMUtils.logException(TAG, "platformFetchMetadataAndRenderCalendar: " +
                    "set: " + set + " year: " + year + "month: " + month, e);
        }
    }

    @JavascriptInterface
    public void platformLoadCalendarPickerWidget(String set, String year, String month) {
        // DatePickerDialog months are 0-based, so month must already be 0-based, and the day is
        // fixed at 1 because only month and year matter. A non-numeric year or month throws
        // NumberFormatException here, outside any catch.
        final DatePickerDialog datePickerDialog = new DatePickerDialog(
                pmActivity, AlertDialog.THEME_HOLO_LIGHT,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int selectedYear,
                                          int selectedMonth, int selectedDay) {
                        // selectedMonth is 0-indexed.
                        platformFetchMetadataAndRenderCalendar(
                                set, Integer.toString(selectedYear), Integer.toString(selectedMonth)
                        );
                    }
                }, Integer.parseInt(year), Integer.parseInt(month), 1);

        // Limit the picker to past dates and hide the day, so only month and year are chosen.
        try {
            datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
            // The day spinner is looked up by the framework's "day" id. If that id or view is
            // absent, the resulting exception is caught and logged, and the dialog still shows
            // with the day visible.
            datePickerDialog.getDatePicker().findViewById(
                    pmActivity.getResources().getIdentifier("day", "id", "android")
            ).setVisibility(View.GONE);
        } catch(Exception e) {
            PMUtils.logException(TAG, "platformLoadCalendarPickerWidget: " +
                    "could not remove day from picker", e);
        }

        datePickerDialog.show();
    }

    @JavascriptInterface
    public void platformFetchDataAndRenderList(String paramsJson) {
        try {
            JSONObject paramsJsonJSONObject = new JSONObject(paramsJson);
            String setterName = paramsJsonJSONObject.getString("setterName");
            int nResultsInPage = paramsJsonJSONObject.getInt("nResultsInPage");
            int pageIdx = paramsJsonJSONObject.getInt("pageIdx");
            // pageIdx is 1-based: with nResultsInPage 20, page 1 starts at result 0 and page 3 at
            // result 40.
            int indexOfFirstResult = (pageIdx - 1) * nResultsInPage;  // 0-based
            Pair<JSONObject, JSONObject> metadataAndPlayDataPair = DBUtil.getMetadataAndPlayDataBySetterName(
                    setterName, indexOfFirstResult, nResultsInPage);
            JSONObject metadata = metadataAndPlayDataPair.first;
            JSONObject playData = metadataAndPlayDataPair.second;

            JSONObject responseJSONObject = new JSONObject();
            // pageIdx is echoed back so the page can tell which page the returned rows belong to.
            responseJSONObject.put("pageIdx", pageIdx);
            responseJSONObject.put("metadata", metadata);
            responseJSONObject.put("plays", playData);

            String responseJavascript = "window.responseJson = JSON.stringify(" + responseJSONObject.toString() + ");";
            // This follows the same response pattern as the calendar, but calls
            // updateListCallback.
            responseJavascript += "window.updateListCallback();";
            pmActivity.evaluateJavaScriptInWebView("platformFetchDataAndRenderList", responseJavascript);
        } catch(Exception e) {
            PMUtils.logException(TAG, "platformFetchDataAndRenderList", e);
        }
    }

    @JavascriptInterface
    public void platformShare(String subject, String text) {
        // The page passes the subject first, while the activity takes the text first.
        pmActivity.share(text, subject);
    }

    @JavascriptInterface
    public void platformEmail(String recipient, String subject, String body, boolean cc) {
        pmActivity.email(recipient, subject, body, cc);
    }

    @JavascriptInterface
    public void platformToast(String message) {
        Toast.makeText(pmActivity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void platformAcceptPrivacyTOS(String privacyOptionsJsonString) {
        try {
            JSONObject itemsJSONObject = new JSONObject(privacyOptionsJsonString);
            // Both keys are required; a missing key throws, and then nothing is saved or logged
            // and the page stays where it is.
            boolean allowSavePlayData = itemsJSONObject.getBoolean(PMConfig.ALLOW_SAVE_GAME_PLAY_DATA_KEY);
            boolean allowGA = itemsJSONObject.getBoolean(PMConfig.ALLOW_GA_KEY);

            // Enable Google Analytics if not enabled.
            if (!PMUtils.isGaAllowed() &&  allowGA) {
                // Firebase Crashlytics.
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

                // Firebase Analytics.
                PMAnalytics.init(pmActivity.getApplicationContext());
                PMAnalytics.enableAnalytics();

                // Initialise Adjust.
                AdjustUtil.initAdjust(pmActivity);
            } else if (PMUtils.isGaAllowed() && !allowGA) {
                // Disable Google Analytics if it is no longer allowed.
                PMAnalytics.disableAnalytics();
            }

            Bundle params = new Bundle();
            params.putString("gameplay_data", Boolean.toString(allowSavePlayData));
            // The two choices are logged as the strings "true" or "false".
            params.putString("ga", Boolean.toString(allowGA));

            // This event is logged before the new preferences below are stored.
            PMAnalytics.logEvent(PMAnalytics.PRIVACY_OPTIONS, new Bundle(params));

            PMUtils.setAllowSaveGamePlayData(allowSavePlayData);
            PMUtils.setAllowGA(allowGA);
            // Recording CURRENT_TOS_VERSION marks the current terms as accepted.
            PMUtils.setTosAcceptedVersion(GuardianConfig.CURRENT_TOS_VERSION);

            // Now go back to the previous page.
            platformGoBack();
        } catch (Exception e) {
            PMUtils.logException(TAG, "platformAcceptPrivacyTOS: " + privacyOptionsJsonString, e);
        }
    }

    @JavascriptInterface
    public void platformSignIn(String userJsonString, boolean isSocialSignIn) {
        try {
            // The platform is passed as the lowercased name of GuardianAuth.Platform.GUARDIAN.
            pmActivity.signIn(
                    GuardianAuth.Platform.GUARDIAN.toString().toLowerCase(),
                    new JSONObject(userJsonString),
                    isSocialSignIn
            );
        } catch (Exception e) {
            PMUtils.logException(TAG, "platformSignIn", e);
        }
    }

    @JavascriptInterface
    public void platformSignUp(String userJsonString, boolean isSocialSignIn) {
        try {
            pmActivity.signUp(
                    GuardianAuth.Platform.GUARDIAN.toString().toLowerCase(),
                    new JSONObject(userJsonString),
                    isSocialSignIn
            );
        } catch (Exception e) {
            PMUtils.logException(TAG, "platformSignIn", e);
        }
    }

    @JavascriptInterface
    public void platformSocialSignIn(String platform, boolean isSocialSignIn) {
        pmActivity.socialSignIn(platform, isSocialSignIn);
    }

    @JavascriptInterface
    public void platformSignOut() {
        // Clear the auth token.
        GuardianAuth.deleteUserAccessToken();
        // Replace the uid with a newly created one.
        PMUtils.setUid(PMUtils.createUid());
        PMUtils.setSignedIn(false);

        // Plays stored locally for the signed-out account are removed before the home page
        // reloads.
        DBUtil.deleteAllPlays();
        // Load the home page.
        pmActivity.loadHome(null);
    }

    @JavascriptInterface
    public void platformSubscribeToPlan(String productId) {
        Bundle params = new Bundle();
        params.putString(PMAnalytics.PARAM_SUB_PLAN_ID, productId);
        // The plan selection is logged before the purchase flow starts, so it is recorded even if
        // the flow is then abandoned.
        PMAnalytics.logEvent(PMAnalytics.SUB_PLAN_SELECTED, params);

        pmActivity.billing.initiatePurchaseFlow(
                pmActivity.billing.skuIdToSkuDetails.get(productId));
    }

    @JavascriptInterface
    public void platformPrintPuzzle(String printOptionsJsonString) {
        try {
            JSONObject printOptionsJsonObject = new JSONObject(printOptionsJsonString);
            String puzzleType = printOptionsJsonObject.getString("puzzleType");
            String set = printOptionsJsonObject.getString("set");
            String id = printOptionsJsonObject.getString("id");
            // "answers" is read as an int and passed to the print page unchanged.
            int printSolution = printOptionsJsonObject.getInt("answers");
            String boxVal = null;
            if (printOptionsJsonObject.has("boxVal"))
                boxVal = printOptionsJsonObject.getString("boxVal");

            if (puzzleType != null) {
                String puzzlePrintPageUrl;
                // puzzleType is matched case-insensitively against the enum names; an unknown type
                // logs a warning and nothing is printed.
                if (Puzzle.Type.SUDOKU.toString().toLowerCase().equals(puzzleType.toLowerCase())) {
                    puzzlePrintPageUrl = PMConfig.SUDOKU_PRINT_PAGE;
                } else if (Puzzle.Type.CROSSWORD.toString().toLowerCase().equals(puzzleType.toLowerCase())) {
                    puzzlePrintPageUrl = PMConfig.CROSSWORD_PRINT_PAGE;
                } else if (Puzzle.Type.CODEWORD.toString().toLowerCase().equals(puzzleType.toLowerCase())) {
                    puzzlePrintPageUrl = PMConfig.CODEWORD_PRINT_PAGE;
                } else {
                    PMUtils.log(TAG, Log.WARN, "platformPrintPuzzle unknown puzzle type: " + puzzleType);
                    return;
                }
                puzzlePrintPageUrl += "?theme=guardian";
                // set and id are appended unencoded, and only boxVal is URL-encoded. Example: set
                // cryptic, id 123 and answers 1 give
                // ...?theme=guardian&set=cryptic&id=123&answers=1.
                puzzlePrintPageUrl += "&set=" + set;
                puzzlePrintPageUrl += "&id=" + id;
                puzzlePrintPageUrl += "&answers=" + printSolution;

                if (boxVal != null) {
                    try {
                        puzzlePrintPageUrl += "&boxVal=" + URLEncoder.encode(boxVal, "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        // If encoding fails, boxVal is left out and the page is still printed.
                        PMUtils.logException(TAG, "platformPrintPuzzle: exception while encoding boxVal: " + boxVal, e1);
                    }
                }
                // The print page is loaded in a separate print web view, not in the main one.
                pmActivity.loadInPrintWebView(puzzlePrintPageUrl);
            }
        } catch (Exception e) {
            PMUtils.logException(TAG, "platformPrintPuzzle printOptionsJson: " + printOptionsJsonString, e);
        }
    }

    @JavascriptInterface
    public void platformPrintPage() {
        pmActivity.doWebViewPrint();
    }

    @JavascriptInterface
    public void platformSaveSettings(String key, String value) {
        // PMUtils.saveSettings takes the value before the key, the reverse of this method's
        // parameters.
        PMUtils.saveSettings(pmActivity.getFilesDir(), value, key);
    }

    @JavascriptInterface
    public void platformLog() {
    }
}
