/*
 * Holds the fixed settings of the puzzle app: the puzzle sets and their types, the split of sets
 * into two free groups, sign-in parameters and error texts, subscription product IDs, trial
 * length, daily notification timing and analytics settings. Two static methods build strings at
 * call time. getNotificationTitle combines the notification constants into a title naming the
 * current UTC weekday. getAppleSignInUrl joins the private Apple constants into one authorization
 * URL. The nested enum pairs each analytics event with its token.
 */
package uk.co.albeno.puzzles;

import android.app.AlarmManager;

import com.adjust.sdk.LogLevel;
import com.brilaria.puzzleme.PMUtils;
import com.brilaria.puzzleme.Puzzle;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class GuardianConfig {
    public static final String FREE_SET_NAME = "free-puzzles-of-day";
    public static final boolean SIGN_IN_REQUIRED = true;
    static final String SIGN_IN_NETWORK_ERROR_MESSAGE = "We could not sign you into your Guardian account due to a network error. Please try again later.";
    static final String SIGN_IN_DEFAULT_ERROR_MESSAGE = "We could not sign you into your Guardian account.";
    static final String SIGN_UP_NETWORK_ERROR_MESSAGE = "Could not create your Guardian account due to a network error. Please try again later.";
    static final String SIGN_UP_DEFAULT_ERROR_MESSAGE = "Sorry, signup failed.";

    private static final String TAG = "GuardianConfig";
    /**
     * Holds the same 17 names as the keys of SET_TO_PUZZLE_TYPE, and in a fixed order, which the
     * map cannot give because HashMap iteration order is unspecified.
     */
    public static final String[] SETS =
            {"guardian-cryptic", "guardian-quick", "guardian-quiptic", "guardian-weekend",  "guardian-everyman", "guardian-speedy", "guardian-prize", "guardian-codeword",
            "guardian-sudoku-easy", "guardian-sudoku-medium", "guardian-sudoku-hard", "guardian-sudoku-expert", "guardian-sudoku-mini", "guardian-killer-sudoku-easy",
            "guardian-killer-sudoku-medium", "guardian-killer-sudoku-hard", "guardian-killer-sudoku-expert"};


    public static final String GOOGLE_ACCESS_TOKEN_PARAM = "google-access-token";
    public static final String FACEBOOK_ACCESS_TOKEN_PARAM = "facebook-access-token";
    public static final String APPLE_SIGN_IN_TOKEN_PARAM = "apple-sign-in-token";
    public static final String GOOGLE_SIGN_IN_ERROR = "We could not sign you into your Google account.";
    public static final String FACEBOOK_SIGN_IN_ERROR = "We could not sign you into your Facebook account.";
    public static final String APPLE_SIGN_IN_ERROR = "We could not sign you into your Apple account.";

    /**
     * Double-brace initialisation makes an anonymous HashMap subclass whose initializer runs the
     * puts once, at class load. The map itself stays mutable.
     */
    public static final Map<String, Puzzle.Type> SET_TO_PUZZLE_TYPE =
        new HashMap<String, Puzzle.Type>() {
            {
                put("guardian-cryptic", Puzzle.Type.CROSSWORD);
                put("guardian-quick", Puzzle.Type.CROSSWORD);
                put("guardian-quiptic", Puzzle.Type.CROSSWORD);
                put("guardian-weekend", Puzzle.Type.CROSSWORD);
                put("guardian-everyman", Puzzle.Type.CROSSWORD);
                put("guardian-speedy", Puzzle.Type.CROSSWORD);
                put("guardian-prize", Puzzle.Type.CROSSWORD);
                put("guardian-codeword", Puzzle.Type.CODEWORD);
                put("guardian-sudoku-easy", Puzzle.Type.SUDOKU);
                put("guardian-sudoku-medium", Puzzle.Type.SUDOKU);
                put("guardian-sudoku-hard", Puzzle.Type.SUDOKU);
                put("guardian-sudoku-expert", Puzzle.Type.SUDOKU);
                put("guardian-sudoku-mini", Puzzle.Type.SUDOKU);
                put("guardian-killer-sudoku-easy", Puzzle.Type.SUDOKU);
                put("guardian-killer-sudoku-medium", Puzzle.Type.SUDOKU);
                put("guardian-killer-sudoku-hard", Puzzle.Type.SUDOKU);
                put("guardian-killer-sudoku-expert", Puzzle.Type.SUDOKU);
            }
        };

    /**
     * Together with FREE_PUZZLE_2_SETS this covers every name in SETS exactly once. This group
     * holds the eight crossword and codeword sets, and the other holds the nine sudoku sets.
     */
    public static final String[] FREE_PUZZLE_1_SETS = {"guardian-cryptic", "guardian-quick",
            "guardian-quiptic", "guardian-weekend",  "guardian-everyman", "guardian-speedy",
            "guardian-prize", "guardian-codeword"};
    public static final String[] FREE_PUZZLE_2_SETS = {"guardian-sudoku-easy", "guardian-sudoku-medium",
            "guardian-sudoku-hard", "guardian-sudoku-expert", "guardian-sudoku-mini",
            "guardian-killer-sudoku-easy", "guardian-killer-sudoku-medium",
            "guardian-killer-sudoku-hard", "guardian-killer-sudoku-expert"};
    public static final String CURRENT_DATABASE_VERSION = "1.4.1";

    public static final String CURRENT_TOS_VERSION = "1.4";

    private static final String APPLE_CLIENT_ID = "YOUR_APPLE_CLIENT_ID";
    public static final String APPLE_REDIRECT_URI = "https://auth.puzzles.example/auth/apple/auth-redirect";

    /**
     * A single Base64 string split into pieces only for line length. Because all the pieces are
     * literals, the compiler joins them into one constant.
     */
    public static final String BASE_64_ENCODED_PUBLIC_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoQclrFH0PLo2Cjh2O"
            +
            "+UcFKQl2P+TV088QHuEtd7I8rVkSqAPzzJP8RSvvjdu2OZwIfNFf6Mhizf4C245eEwhXsJ6kAH8UW+0ggdhq0ja99wvEO/oLYoEIbAQu1AR9IjDo87k0Mmna3K9fhbdBvYC4QxZPRBTplpcmZrKNCfn2EwaqZdS1VMIZD6xc91sdS++IYXHmHWXym6ale/"
            +
            "uvDRgiDIC5cCCryi8dy/PS+FYh/YKwOa2C3+wXCZoX5NVBEAnmSoLUfNTXrsRKpBFO0dOgwLuPhz3HSCiL/j5gNVQ1xSogTtNS3ELKSwa0rLxfIHVbKL8Z2f3hnfqur85HOofkQIDAQAB";
    /**
     * INTERVAL_DAY is a long of 86,400,000 ms, so the product is computed in long arithmetic: 14
     * days gives 1,209,600,000 ms.
     */
    public static final long TIME_IN_TRIAL_PERIOD_MILLIS = 14 * AlarmManager.INTERVAL_DAY;
    public static final int LIMIT_PER_SET = 7;

    private static final String SKU_MONTHLY = "uk.co.albeno.puzzles.monthly_sub";
    private static final String SKU_ANNUAL =  "uk.co.albeno.puzzles.annual_sub";

    public static final String NOTIFICATION_TITLE = "Today's puzzles are now available.";
    /**
     * Together with NOTIFICATION_TIME_MINUTE and NOTIFICATION_TIMEZONE, this sets the time to
     * 07:00 UTC, whatever the device's own zone.
     */
    public static final int NOTIFICATION_TIME_HOUR_OF_DAY = 7;
    public static final int NOTIFICATION_TIME_MINUTE = 0;
    public static final String NOTIFICATION_TIMEZONE = "UTC";
    public static final String NOTIFICATION_CHANNEL_ID = "guardian_puzzles_daily_notification";
    public static final String NOTIFICATION_CHANNEL_DESCRIPTION = "Daily notification channel for " +
        "Guardian Puzzles";

    public static final String PM_USER_AGENT_SUFFIX = "/GuardianPuzzles-Android";

    public static final String STATUS_BAR_COLOUR = "#7D0068";
    private static final String APPLE_RESPONSE_TYPE = "code id_token";
    private static final String APPLE_SCOPE = "name email";
    private static final String APPLE_RESPONSE_MODE = "form_post";
    private static final String APPLE_SIGN_IN_URL = "https://appleid.apple.com/auth/authorize";

    public static final String ASSET_FOLDER_PATH = "file:///android_asset/guardian/";

    /**
     * Arrays.asList returns a fixed-size list, so add or remove on it throws
     * UnsupportedOperationException.
     */
    public static final List<String> SUBSCRIPTIONS_SKU_LIST = Arrays.asList(
            GuardianConfig.SKU_MONTHLY,
            GuardianConfig.SKU_ANNUAL);

    public static final String ADJUST_ENV = "production";
    public static final String ADJUST_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";

    public static final LogLevel ADJUST_LOG_LEVEL = LogLevel.INFO;

    /**
     * The private constructor stops instantiation, so the class is used only through its static
     * members.
     */
    private GuardianConfig() {}


    /**
     * The weekday is taken in UTC, not the device zone. For example, 23:30 on Sunday in a UTC-5
     * zone is 04:30 Monday UTC, so the result starts "Monday's " followed by NOTIFICATION_TITLE.
     */
    public static String getNotificationTitle() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. Using
        // Locale.ENGLISH keeps the day name in English on any device language.
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        simpleDateformat.setTimeZone(TimeZone.getTimeZone(NOTIFICATION_TIMEZONE));
        return simpleDateformat.format(System.currentTimeMillis()) + "'s "
            +  NOTIFICATION_TITLE;
    }

    /**
     * URLEncoder turns spaces into '+', so the response_type value becomes "code+id_token" and the
     * scope becomes "name+email". The client ID and response mode are appended without encoding.
     */
    public static String getAppleSignInUrl() {
        String signInUrl = null;
        try {
            signInUrl = APPLE_SIGN_IN_URL + "?client_id=" + APPLE_CLIENT_ID + "&redirect_uri="
                + URLEncoder.encode(APPLE_REDIRECT_URI, StandardCharsets.UTF_8.name())
                + "&response_type="
                + URLEncoder.encode(APPLE_RESPONSE_TYPE, StandardCharsets.UTF_8.name())
                + "&scope=" + URLEncoder.encode(APPLE_SCOPE, StandardCharsets.UTF_8.name())
                + "&response_mode=" + APPLE_RESPONSE_MODE;

        } catch (Exception e) {
            // Any exception is only logged, leaving signInUrl null, so callers must handle a null
            // return.
            PMUtils.logException(TAG, "Exception while creating Apple sign in URL", e);
        }
        return signInUrl;
    }

    /**
     * Each constant passes its event token to the constructor, and getToken returns that string
     * unchanged.
     */
    public enum AdjustEvent {
        CHECKOUT_START("YOUR_CHECKOUT_START_EVENT_TOKEN"),
        REGISTRATION("YOUR_REGISTRATION_EVENT_TOKEN"),
        SUBSCRIPTION("YOUR_SUBSCRIPTION_EVENT_TOKEN");

        private String token;

        public String getToken() {
            return token;
        }

        AdjustEvent(String token) {
            this.token = token;
        }
    }
}
