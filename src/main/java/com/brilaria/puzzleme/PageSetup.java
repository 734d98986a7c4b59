/*
 * Prepares each WebView page after it loads. Each setup method logs the page view, gathers data
 * from DBUtil, billing, preferences or stored puzzle files, and serialises it into a JavaScript
 * snippet that assigns window variables. It then hands the snippet to
 * PMActivity.setWindowVariablesAndEvaluateJS. Each snippet ends by calling window.onReady(),
 * except a home refresh, which calls window.updateHomeCallback(), so the page reads its variables
 * only after they are set. Each method catches and logs its own exceptions, and then no snippet is
 * evaluated.
 */
package com.brilaria.puzzleme;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.albeno.puzzles.GuardianConfig;

class PageSetup {
  private static final String TAG = "PageSetup";

  /**
   * The owning activity, which supplies the files dir, the billing object and the JS bridge.
   */
  private final PMActivity pmActivity;

  PageSetup(PMActivity activity) {
    pmActivity = activity;
  }

  /**
   * Loads home page player stats for all puzzle sets.
   */
  void loadHomePageData(boolean updatePageWithNewData) {
    final String opStr = "op: loadHomePageData refresh: " + updatePageWithNewData;

    try {
      JSONObject metadataJson = new JSONObject();
      JSONObject playsJson = new JSONObject();
      JSONArray puzzleMetadata;

      // Upper bound on publish time, so only puzzles already published are included, up to
      // GuardianConfig.LIMIT_PER_SET per set.
      long currentTs = System.currentTimeMillis();

      for (String set : GuardianConfig.SETS) {
        puzzleMetadata = DBUtil.getPuzzleMetadataPublishedByTimeRange(set, 0, currentTs, GuardianConfig.LIMIT_PER_SET);
        // The set key is added even when the metadata is null. Plays are looked up only when there
        // is metadata, using the id field of each entry.
        metadataJson.put(set, puzzleMetadata);

        if (puzzleMetadata != null) {
          List<String> puzzleIds = new ArrayList<>();
          for (int i = 0; i < puzzleMetadata.length(); i++) {
            puzzleIds.add(((JSONObject) puzzleMetadata.get(i)).getString("id"));
          }

          // Get plays and add them to playsJson.
          playsJson.put(set, DBUtil.getPlaySnapshots(PMUtils.getUid(), set, puzzleIds));
        }

      }

      // The free puzzles of the day are added under their own key after the loop, with no matching
      // plays entry.
      metadataJson.put(GuardianConfig.FREE_SET_NAME, DBUtil.getFreePuzzlesOfDay());

      // Each JSON object is embedded as a JS literal and turned back into a string by
      // JSON.stringify, so the page receives strings. window.since carries the last sync time in
      // millis.
      String metadataAndPlays = "window.metadataJson = JSON.stringify(" + metadataJson.toString() + ");window.playsJson = JSON.stringify(" + playsJson.toString() + ");window.since = " + PMUtils.getLastPmdSyncedTsMillis() + ";";
      // true re-renders a page that has already loaded; false is the first load.
      if (updatePageWithNewData) {
        metadataAndPlays += "window.updateHomeCallback();";
      } else {
        metadataAndPlays += "window.onReady();";
      }
      pmActivity.setWindowVariablesAndEvaluateJS(metadataAndPlays);
    } catch (Exception e) {
      PMUtils.logException(TAG, "exception in " + opStr, e);
    }
  }

  void setupHomePage(String url) {
    final String opStr = "op: setupHomePage url: " + url;
    PMAnalytics.logPageLoad("home", url);
    PMUtils.log(TAG, Log.INFO, opStr);
    loadHomePageData(false);
  }

  void setupPlayerPage(String pageUrl) {
    final String opStr = "op: setupHomePage url: " + pageUrl;
    PMUtils.log(TAG, Log.INFO, opStr);

    String puzzleType = null;

    // Only the first matching type is used. For any other URL, puzzleType stays null and no page
    // view is logged.
    if (pageUrl.startsWith(PMConfig.CROSSWORD_PAGE)) {
      PMAnalytics.logPageLoad(Puzzle.Type.CROSSWORD.name().toLowerCase(), pageUrl);
      puzzleType = Puzzle.Type.CROSSWORD.toString().toLowerCase();
    } else if (pageUrl.startsWith(PMConfig.SUDOKU_PAGE)) {
      PMAnalytics.logPageLoad(Puzzle.Type.SUDOKU.name().toLowerCase(), pageUrl);
      puzzleType = Puzzle.Type.SUDOKU.toString().toLowerCase();
    } else if (pageUrl.startsWith(PMConfig.CODEWORD_PAGE)) {
      PMAnalytics.logPageLoad(Puzzle.Type.CODEWORD.name().toLowerCase(), pageUrl);
      puzzleType = Puzzle.Type.CODEWORD.toString().toLowerCase();
    }

    try {
      Uri uriParams = Uri.parse(pageUrl);
      String set = uriParams.getQueryParameter("set");
      String id = uriParams.getQueryParameter("id");
      String playId = uriParams.getQueryParameter("playId");

      // Get puzzle data; rawc, activity snapshot (if any), rawp and settings.
      String rawc = Puzzle.PuzzleHelper.getRawC(pmActivity.getFilesDir(), set, id);
      String uid = PMUtils.getUid();

      JSONObject playsSnapshot = null;
      // getPlaysSnapshot when playId == null, ie. playing own game.
      if (playId == null) {
        playsSnapshot = DBUtil.getPlaySnapshot(uid, set, id);
      }

      String playsSnapshotB64 = null;
      if (playsSnapshot != null) {
        // The snapshot JSON is Base64 encoded so that quotes inside it cannot end the
        // single-quoted JS string.
        playsSnapshotB64 = Base64.encodeToString(playsSnapshot.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
      }

      // Set rawc.
      String rawcStr = "window.rawc = '" + rawc + "';";

      // Set rawp if playSnapShot is available, it will be null in case of social play.
      String playsSnapshotStr = "";
      if (playsSnapshotB64 != null) {
        // Base64.DEFAULT wraps its output into lines. Removing the newlines keeps the value on one
        // line, which a quoted JS string literal requires.
        playsSnapshotStr = "window.rawp = '" + playsSnapshotB64.replace("\n", "")  + "';";
      }

      // Get puzzle settings/prefs if any.
      String settingsStr = "";
      // Reads the stored settings for this puzzle type from the files dir. null means none, and
      // window.raws is then left unset.
      String puzzlePrefsStr = PMUtils.getSettings(pmActivity.getFilesDir(), puzzleType);
      if (puzzlePrefsStr != null) {
        String prefsStrB64 = Base64.encodeToString(puzzlePrefsStr.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        settingsStr = "window.raws = '" + prefsStrB64.replace("\n", "")  + "';";
      }

      // Keep playing social play.
      String socialPlayStr = "";
      if (playId != null) {
        socialPlayStr = "window.initiateSocialPlay = true;";
      }

      String onReadyStr = "window.onReady();";

      // onReady comes last so that it runs after every variable is set.
      String puzzleData = rawcStr + playsSnapshotStr + settingsStr + socialPlayStr + onReadyStr;
      pmActivity.setWindowVariablesAndEvaluateJS(puzzleData);
    } catch (Exception e) {
      PMUtils.logException(TAG, "exception in " + opStr, e);
    }
  }

  void setupCalendarPickerPage(String pageUrl) {
    final String opStr = "op: setupCalendarPickerPage url: " + pageUrl;
    PMUtils.log(TAG, Log.INFO, opStr );
    PMAnalytics.logPageLoad("calendar_picker", pageUrl);

    try {
      Uri uriParams = Uri.parse(pageUrl);
      String set = uriParams.getQueryParameter("set");
      String year = uriParams.getQueryParameter("year");
      String month = uriParams.getQueryParameter("month");

      // Returns metadata and plays as a pair for the given set and month. year and month are
      // passed on as the raw query strings.
      Pair<JSONObject, JSONObject> metadataAndPlays = DBUtil.getMetadataAndPlayDataByMonthAndYear(set, year, month);

      JSONObject metadata = metadataAndPlays.first;
      JSONObject plays = metadataAndPlays.second;

      String metadataJson = "window.metadataJson = JSON.stringify(" + metadata.toString() + ");";
      String playsJson = "window.playsJson = JSON.stringify(" + plays.toString() + ");";
      String onReadyStr = "window.onReady();";

      String metadataAndPlaysJs = metadataJson + playsJson + onReadyStr;

      pmActivity.setWindowVariablesAndEvaluateJS(metadataAndPlaysJs);
    } catch (Exception e) {
      PMUtils.logException(TAG, "exception in " + opStr, e);
    }
  }

  void setupListPickerPage(String pageUrl) {
    final String opStr = "op: setupListPickerPage url: " + pageUrl;
    PMUtils.log(TAG, Log.INFO, opStr);
    PMAnalytics.logPageLoad("list_picker", pageUrl);

    Uri uriParams = Uri.parse(pageUrl);

    try {
      String metadataAndPlaysJS;
      String metadataJson;
      String playsJson;

      // Page dom element variables.
      int pageIndex = 1;
      // These stay at 1 and 0 for modes without paging. Only searchBySetter fills pageJs.
      int nTotalPages = 0;
      String pageJs = "";

      // Get puzzles based on list picker type.
      String listPickerForStr = uriParams.getQueryParameter("listPickerFor");

      JSONObject metadata = new JSONObject();
      JSONObject plays = new JSONObject();
      // A missing or unknown listPickerFor matches no branch, so the page gets empty metadata and
      // plays objects.
      if (PMConfig.LIST_PICKER_FOR.calendarList.toString().equals(listPickerForStr)) {
        String set = uriParams.getQueryParameter("set");
        String year = uriParams.getQueryParameter("year");
        String month = uriParams.getQueryParameter("month");

        Pair<JSONObject, JSONObject> metadataAndPlays = DBUtil.getMetadataAndPlayDataByMonthAndYear(set, year, month);
        metadata = metadataAndPlays.first;
        plays = metadataAndPlays.second;
      } else if (PMConfig.LIST_PICKER_FOR.recentlySolved.toString().equals(listPickerForStr)) {
        String nResultsInPageStr = uriParams.getQueryParameter("nResultsInPage");
        int nResultsPerPage = 0;
        if (nResultsInPageStr != null) {
          // A non-numeric value throws NumberFormatException, which the catch below logs. A
          // missing value leaves the count at 0.
          nResultsPerPage = Integer.parseInt(nResultsInPageStr);
        }

        plays = DBUtil.getRecentlyPlays(PMUtils.getUid(), nResultsPerPage);
        // plays is keyed by set and then by puzzle id. Those ids drive the metadata lookup for
        // each set.
        Iterator<String> setIterator = plays.keys();

        while (setIterator.hasNext()) {
          String set = setIterator.next();
          Iterator<String> idIterator = plays.getJSONObject(set).keys();
          List<String> ids = new ArrayList<>();
          while (idIterator.hasNext()) {
            ids.add(idIterator.next());
          }

          // Fetch metadata for the recently played puzzle ids of this set.
          metadata.put(set, DBUtil.getPuzzleMetadata(set, ids, null, 0, Integer.MAX_VALUE));
        }

      } else if (PMConfig.LIST_PICKER_FOR.searchBySetter.toString().equals(listPickerForStr)) {
        String nResultsInPageStr = uriParams.getQueryParameter("nResultsInPage");
        int nResultsPerPage = 0;
        if (nResultsInPageStr != null) {
          nResultsPerPage = Integer.parseInt(nResultsInPageStr);
        }

        String pageIndexStr = uriParams.getQueryParameter("pageIdx");
        String setterName = uriParams.getQueryParameter("setterName");

        // Without a setter name, the page gets empty data and no paging variables.
        if (setterName == null) {
          PMUtils.log(TAG, Log.WARN, "setterName is nullOrEmpty for searchBySetter");
        } else {
          if (!PMUtils.nullOrEmpty(pageIndexStr)) {
            pageIndex = Integer.parseInt(pageIndexStr);
          }

          // pageIdx is 1-based, so page 2 with 10 results per page starts at offset 10.
          Pair<JSONObject, JSONObject> metadataAndPlays = DBUtil.getMetadataAndPlayDataBySetterName(
              setterName, (pageIndex - 1) * nResultsPerPage, nResultsPerPage);

          metadata = metadataAndPlays.first;
          plays = metadataAndPlays.second;

          //calculate total pages
          int nTotalSearchResults = DBUtil.getNumPuzzles(setterName);
          // Rounds up so a partial last page counts. For example, 25 results at 10 per page gives
          // ceil(2.5) = 3 pages.
          nTotalPages = (int) Math.ceil((double) nTotalSearchResults / nResultsPerPage);

          pageJs = "window.pageIdx = " + pageIndex + ";";
          pageJs += "window.nTotalPages = " + nTotalPages + ";";
        }
      }

      // Get metadata.
      metadataJson = "window.metadataJson = JSON.stringify(" + metadata.toString() + ");";
      playsJson = "window.playsJson = JSON.stringify(" + plays.toString() + ");";
      String onReadyStr = "window.onReady();";

      metadataAndPlaysJS = pageJs + metadataJson + playsJson + onReadyStr;

      pmActivity.setWindowVariablesAndEvaluateJS(metadataAndPlaysJS);
    } catch (Exception e) {
      PMUtils.logException(TAG, "exception in " + opStr, e);
    }
  }

  void setupSearchPage(String pageUrl) {
    final String opStr = "op: setupSearchPage url: " + pageUrl;
    PMUtils.log(TAG, Log.INFO, opStr);
    PMAnalytics.logPageLoad("search", pageUrl);

    try {
      String settersList = "window.settersList = JSON.stringify(" + DBUtil.getAllAuthors().toString() + ");";
      String onReadyStr = "window.onReady();";
      String setSearchDataStr = settersList + onReadyStr;
      pmActivity.setWindowVariablesAndEvaluateJS(setSearchDataStr);
    } catch (Exception e) {
      PMUtils.logException(TAG, "exception in " + opStr, e);
    }
  }

  void setupSubscriptionPage(String pageUrl) {
    final String opStr = "op: setupSubscriptionPage url: " + pageUrl;
    PMUtils.log(TAG, Log.INFO, opStr);
    PMAnalytics.logPageLoad("subscribe", pageUrl);

    // The checkout start event is tracked before the page data is built, so it is sent even if
    // building that data fails.
    AdjustUtil.trackEvent(GuardianConfig.AdjustEvent.CHECKOUT_START.getToken());

    try {
      JSONObject subscriptionJson = pmActivity.billing.getSubscriptionJson();
      // currentStatus is 2 when the user has subscribed before, and 1 otherwise.
      subscriptionJson.put("currentStatus", PMUtils.isSubscribedOnce() ? 2 : 1);
      String metadata = "window.subscriptionStatusJson = JSON.stringify(" + subscriptionJson.toString() + ");";
      String onReadyStr = "window.onReady();";
      String setSubscriptionStatusJsonStr = metadata + onReadyStr;
      pmActivity.setWindowVariablesAndEvaluateJS(setSubscriptionStatusJsonStr);
    } catch (Exception e) {
      PMUtils.logException(TAG, "exception in " + opStr, e);
    }
  }

  void setupSignInPage(String pageUrl) {
    final String opStr = "op: setupSignInPage url: " + pageUrl;
    PMUtils.log(TAG, Log.INFO, opStr);
    PMAnalytics.logPageLoad("sign_in", pageUrl);

    try {
      JSONObject subscriptionJson = pmActivity.billing.getSubscriptionJson();
      String subscriptionStatus = "window.subscriptionStatusJson = JSON.stringify(" + subscriptionJson.toString() + ");";
      String onReadyStr = "window.onReady();";
      String signInPageJs = subscriptionStatus + onReadyStr;
      pmActivity.setWindowVariablesAndEvaluateJS(signInPageJs);
    } catch (Exception e) {
      PMUtils.logException(TAG, "exception in " + opStr, e);
    }
  }

  void setupSignUpPage(String pageUrl) {
    final String opStr = "op: setupSignUpPage url: " + pageUrl;
    PMUtils.log(TAG, Log.INFO, opStr);
    PMAnalytics.logPageLoad("sign_up", pageUrl);

    try {
      String onReadyStr = "window.onReady();";
      pmActivity.setWindowVariablesAndEvaluateJS(onReadyStr);
    } catch (Exception e) {
      PMUtils.logException(TAG, "exception in " + opStr, e);
    }
  }

  void setupPrivacyPage(String pageUrl) {
    final String opStr = "op: setupPrivacyPage url: " + pageUrl;
    PMUtils.log(TAG, Log.INFO, opStr );

    // The landing page and the settings page share this setup and differ only in the logged page
    // name.
    if (pageUrl.startsWith(PMConfig.LANDING_PAGE)) {
      PMAnalytics.logPageLoad("privacy", pageUrl);
    } else {
      PMAnalytics.logPageLoad("privacy_settings", pageUrl);
    }

    try {
      JSONObject privacySettings = new JSONObject();
      boolean isGaAllowed = PMUtils.isGaAllowed();
      boolean isSaveGamePlayDataAllowed = PMUtils.isSaveGamePlayDataAllowed();
      // Both flags use their SharedPreferences key names as JSON keys.
      privacySettings.put(PMConfig.ALLOW_SAVE_GAME_PLAY_DATA_KEY, isSaveGamePlayDataAllowed);
      privacySettings.put(PMConfig.ALLOW_GA_KEY, isGaAllowed);

      String userPreference = "window.privacySettingsJson = JSON.stringify(" + privacySettings.toString() + ");";
      String onReadyStr = "window.onReady();";
      String setPrivacySettingsJsonStr = userPreference + onReadyStr;
      pmActivity.setWindowVariablesAndEvaluateJS(setPrivacySettingsJsonStr);
    } catch (Exception e) {
      PMUtils.logException(TAG, "exception in " + opStr, e);
    }
  }
}
