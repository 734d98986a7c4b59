/*
 * Holds constants shared across the app: asset page URLs that PageSetup matches by prefix,
 * SharedPreferences keys, the puzzle types accepted as lowercase names, list picker modes, and
 * data file and folder names. The private constructor stops the class from being instantiated.
 */
package com.brilaria.puzzleme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

final class PMConfig {

  static final int NOTIFICATION_ID = 0;

  static final long LAST_PMD_SYNCED_TS = 1640995200000L; // Sat, 01 Jan 2022 00:00:00 GMT

  private final static String ASSET_FOLDER_PATH = "file:///android_asset/guardian/";
  /**
   * Pages are matched with startsWith on the full URL, so a query string after the file name still
   * matches. crossword.html is not a prefix of crossword-print.html, so the print pages stay
   * distinct.
   */
  static final String HOME_PAGE = ASSET_FOLDER_PATH + "home.html";
  static final String SEARCH_PAGE = ASSET_FOLDER_PATH + "search.html";
  static final String CROSSWORD_PAGE = ASSET_FOLDER_PATH + "crossword.html";
  static final String SUDOKU_PAGE = ASSET_FOLDER_PATH + "sudoku.html";
  static final String CODEWORD_PAGE = ASSET_FOLDER_PATH + "codeword.html";
  static final String CROSSWORD_PRINT_PAGE = ASSET_FOLDER_PATH + "crossword-print.html";
  static final String SUDOKU_PRINT_PAGE = ASSET_FOLDER_PATH + "sudoku-print.html";
  static final String CODEWORD_PRINT_PAGE = ASSET_FOLDER_PATH + "codeword-print.html";
  static final String CAL_PICKER_PAGE = ASSET_FOLDER_PATH + "calendar-picker.html";
  static final String LIST_PICKER_PAGE =  ASSET_FOLDER_PATH + "list-picker.html";
  static final String SIGN_IN_PAGE = ASSET_FOLDER_PATH + "sign-in.html";
  static final String SIGN_UP_PAGE = ASSET_FOLDER_PATH + "sign-up.html";
  static final String SUBSCRIPTION_PAGE = ASSET_FOLDER_PATH + "subscribe.html";
  static final String PRIVACY_SETTINGS_PAGE = ASSET_FOLDER_PATH + "privacy-settings.html";

  static final String LANDING_PAGE = ASSET_FOLDER_PATH + "privacy-tos.html";

  static final String PM_PREFERENCES = "PuzzleMePreferences";

  // Key to access SharedPreferences.
  static final String DATABASE_VERSION_KEY = "databaseVersion";
  static final String LAST_PMD_SYNCED_TS_MILLIS_KEY = "lastUpdatedTS";
  static final String NOTIFICATIONS_SETUP_KEY = "notificationsSetup";
  /**
   * Also the JSON key for the GA flag in the privacy settings object that PageSetup passes to the
   * page.
   */
  static final String ALLOW_GA_KEY = "ga";
  static final String TOS_ACCEPTED_VERSIONS_KEY = "tosAcceptedVersions";
  /**
   * Also the JSON key for the gameplay data flag in the privacy settings object sent to the page.
   */
  static final String ALLOW_SAVE_GAME_PLAY_DATA_KEY = "gameplay-data";
  static final String SIGNED_IN_KEY = "isSignedIn";
  static final String SIGN_IN_PLATFORM_KEY = "signInPlatform";
  static final String IS_SUBSCRIBED_ONCE_KEY = "isSubscribedOnce";
  static final String UID_KEY = "uid";
  static final String TIME_IN_TRIAL_PERIOD_MILLIS_KEY = "timeInTrialPeriodMillis";
  static final String TRIAL_PERIOD_START_KEY = "trialPeriodStart";

  static final String USER_AGENT_KEY = "userAgent";

  /**
   * Holds lowercase enum names, here crossword, sudoku and codeword. The ArrayList copy makes the
   * collection mutable, and every caller shares it.
   */
  static final Collection<String> ALLOWED_PUZZLE_TYPES = new ArrayList<>(
      Arrays.asList(
          Puzzle.Type.CROSSWORD.name().toLowerCase(),
          Puzzle.Type.SUDOKU.name().toLowerCase(),
          Puzzle.Type.CODEWORD.name().toLowerCase()
      )
  );

  /**
   * Each constant is compared through toString with the listPickerFor query parameter, so renaming
   * a constant changes which parameter value selects it.
   */
  enum LIST_PICKER_FOR {
    recentlySolved,
    searchBySetter,
    calendarList
  }

  static final String SETTINGS_FILE = "settings.json";
  /**
   * Top-level folder under the app files dir where Puzzle.PuzzleHelper stores puzzle files.
   */
  static final String PM_DATA_DIR = "PuzzleMe";

  static final String PM_SRC_POSTSCORE = "https://cdn.puzzleapp.example/app-v2/postScore";

  // Use for production build.
  static final boolean PRODUCTION_BUILD = true;

  private PMConfig() {}
}
