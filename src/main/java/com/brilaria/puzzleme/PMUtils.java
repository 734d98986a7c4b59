/*
 * Keeps the app's settings and state in one SharedPreferences store held in a static field, and
 * adds helpers for JSON settings files, debug reports, log capture, play-state upload and the
 * daily notification alarm. initAppStorage must run before any accessor that reads or writes the
 * store, because the accessors use the field directly and, of them, only
 * setNotificationsSetupToTrue checks it for null. The trial, sign-in and terms flags read here
 * feed getWindowVariables, which turns them into JavaScript statements, and getDebugInfoString,
 * which dumps the whole store along with device details and recent logs. Most failures in file,
 * network and log work are caught and logged instead of thrown.
 */
package com.brilaria.puzzleme;

import static android.util.Log.DEBUG;
import static android.util.Log.ERROR;
import static android.util.Log.INFO;
import static android.util.Log.VERBOSE;
import static android.util.Log.WARN;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import uk.co.albeno.puzzles.GuardianAuth;
import uk.co.albeno.puzzles.GuardianConfig;

/**
 * Every member is static and the private constructor blocks instances, so all shared state lives
 * in the static preferences field below.
 */
public final class PMUtils {

    private static final String TAG = "PMUtils";
    private PMUtils() {}

    /**
     * Set once by initAppStorage and shared by every preference accessor; it stays null until that
     * call, and a second call leaves the first store in place.
     */
    private static SharedPreferences puzzleMeAppStorage = null;

    /**
     * Creates the data subdirectory under the app's files directory, using the same directory name
     * that saveSettings and getSettings build under their path argument; a failed mkdirs is only
     * logged, so callers carry on without it.
     */
    static void initDataDirectory(Context context) {
        try {
            File dataDirectory = new File(context.getFilesDir(), PMConfig.PM_DATA_DIR);
            if (!dataDirectory.exists()) {
                if (!dataDirectory.mkdirs()) {
                    log(TAG, Log.WARN, "initDataDirectory could not create data directory");
                }
            }
        } catch (Exception e) {
            logException(TAG, "Exception in initDataDirectory", e);
        }
    }

    /**
     * Loads the private preference store into the static field and seeds defaults on first run;
     * calling it again only logs a warning and returns.
     */
    static void initAppStorage(Context context) {
        if (puzzleMeAppStorage != null) {
            log(TAG, Log.WARN, "initAppStorage called when already initialised");
            return;
        }

        // PuzzleMePreferences
        puzzleMeAppStorage = context.getSharedPreferences(PMConfig.PM_PREFERENCES, Context.MODE_PRIVATE);

        // getAll gives a snapshot map, and an empty map is taken to mean a fresh install.
        Map<String, ?> puzzleMeAppStorageMap = puzzleMeAppStorage.getAll();

        // Fill in the defaults when PuzzleMePreferences is empty
        if (puzzleMeAppStorageMap.isEmpty()) {
            // The trial window is seeded as 1209600000 ms from now, which getDebugInfoString
            // reports as 1209600000 / 86400000 = 14 days; a fresh random uid is also created here.
            SharedPreferences.Editor editor = puzzleMeAppStorage.edit();
            editor.putBoolean("gameplay-data", false);
            editor.putBoolean("ga", false);
            editor.putString("uid", PMUtils.createUid());
            editor.putBoolean("isSignedIn", false);
            editor.putBoolean("isSubscribedOnce", false);
            editor.putLong("trialPeriodStart", new Date().getTime());
            editor.putLong("timeInTrialPeriodMillis", 1209600000L);
            editor.putLong("lastUpdatedTS", PMConfig.LAST_PMD_SYNCED_TS);
            // apply writes to disk asynchronously, but the in-memory store sees the values at
            // once, so the contains check below already reflects them.
            editor.apply();
        }

        // Covers a store that holds other keys but lacks the trial length, since the defaults
        // block above runs only for a completely empty store.
        if (!puzzleMeAppStorage.contains("timeInTrialPeriodMillis")) {
            setTimeInTrialPeriodMillis(1209600000L);
        }

        log(TAG, Log.INFO, "initAppStorage successful");
    }

    /**
     * True only when a version string is stored and exactly equals the configured current database
     * version; a missing or empty value counts as out of date.
     */
    static boolean isDBLatestVersion() {
        String installedVersion = puzzleMeAppStorage.getString("databaseVersion", null);
        if (nullOrEmpty(installedVersion)) return false;
        return GuardianConfig.CURRENT_DATABASE_VERSION.equals(installedVersion);
    }

    static void setInstalledDBVersion(String version) {
        SharedPreferences.Editor editor = puzzleMeAppStorage.edit();
        editor.putString("databaseVersion", version);
        editor.apply();
    }

    /**
     * True only when the current terms version is among the accepted versions, so accepting an
     * older version does not satisfy a newer one.
     */
    static boolean isTosAccepted() {
        Set<String> tosAcceptedVersions = puzzleMeAppStorage.getStringSet("tosAcceptedVersions", null);
        if (nullOrEmpty(tosAcceptedVersions)) return false;
        return tosAcceptedVersions.contains(GuardianConfig.CURRENT_TOS_VERSION);
    }

    /**
     * Adds the version to the set of accepted versions rather than replacing it, so earlier
     * acceptances are kept; adding the same version twice changes nothing because it is a set.
     */
    static void setTosAcceptedVersion(String version) {
        Set<String> tosAcceptedVersions = puzzleMeAppStorage.getStringSet("tosAcceptedVersions", null);
        if (tosAcceptedVersions == null) {
            tosAcceptedVersions = new HashSet<>();
        } else {
            // the set returned by SharedPreferences must not be modified, so work on a copy
            tosAcceptedVersions = new HashSet<>(tosAcceptedVersions);
        }
        tosAcceptedVersions.add(version);
        SharedPreferences.Editor editor = puzzleMeAppStorage.edit();
        editor.putStringSet("tosAcceptedVersions", tosAcceptedVersions);
        editor.apply();
    }

    /**
     * Returns the stored set itself, or null when no version has been accepted; callers must not
     * modify it.
     */
    static Set<String> getTosAcceptedVersions() {
        return puzzleMeAppStorage.getStringSet("tosAcceptedVersions", null);
    }

    static boolean isSaveGamePlayDataAllowed() {
        return puzzleMeAppStorage.getBoolean("gameplay-data", false);
    }

    static void setAllowSaveGamePlayData(boolean value) {
        SharedPreferences.Editor editor = puzzleMeAppStorage.edit();
        editor.putBoolean("gameplay-data", value);
        editor.apply();
    }

    static boolean isGaAllowed() {
        return puzzleMeAppStorage.getBoolean("ga", false);
    }

    static void setAllowGA(boolean value) {
        SharedPreferences.Editor editor = puzzleMeAppStorage.edit();
        editor.putBoolean("ga", value);
        editor.apply();
    }

    public static String getUid() {
        return puzzleMeAppStorage.getString("uid", null);
    }

    static void setUid(String uid) {
        SharedPreferences.Editor editor = puzzleMeAppStorage.edit();
        editor.putString("uid", uid);
        editor.apply();
    }

    /**
     * Produces a random version-4 UUID string, used as the default uid when the store is first
     * seeded.
     */
    static String createUid() {
        String uid = UUID.randomUUID().toString();
        log(TAG, Log.INFO, "Created a new UID: " + uid);
        return uid;
    }

    /**
     * Signed-in requires both an access token and the stored flag; when exactly one of them is
     * present the mismatch is logged and the result is false.
     */
    static boolean isSignedIn() {
        boolean isAccessTokenPresent = GuardianAuth.getUserAccessToken() != null;
        boolean ret = puzzleMeAppStorage.getBoolean("isSignedIn", false);
        if (isAccessTokenPresent && ret) return true;
        if (isAccessTokenPresent != ret) log(TAG, WARN, "isSignedIn isAccessTokenPresent: " +
                    isAccessTokenPresent + " but isSignedIn: " + ret);
        return false;
    }

    static void setSignedIn(boolean value) {
        SharedPreferences.Editor editor = puzzleMeAppStorage.edit();
        editor.putBoolean("isSignedIn", value);
        editor.apply();
    }

    static long getTrialPeriodStartMillis() {
        return puzzleMeAppStorage.getLong("trialPeriodStart", 0);
    }

    public static void setTrialPeriodStartMillis(long trialPeriodStartMillis) {
        SharedPreferences.Editor editor = puzzleMeAppStorage.edit();
        editor.putLong("trialPeriodStart", trialPeriodStartMillis);
        editor.apply();
    }

    static long getTimeInTrialPeriodMillis() {
        return puzzleMeAppStorage.getLong("timeInTrialPeriodMillis", 0);
    }

    private static void setTimeInTrialPeriodMillis(long millis) {
        SharedPreferences.Editor editor = puzzleMeAppStorage.edit();
        editor.putLong("timeInTrialPeriodMillis", millis);
        editor.apply();
    }

    /**
     * Compares elapsed time since the stored start with the stored length, inclusive of the end.
     * With a 14-day length, a start 13 days ago gives true and one 15 days ago gives false. With
     * no stored start the value is 0, so elapsed time is the whole epoch offset and the result is
     * false unless the length is that large.
     */
    static boolean isInTrialPeriod() {
        long trialPeriodStart = PMUtils.getTrialPeriodStartMillis();
        long timeInTrialPeriodMillis = getTimeInTrialPeriodMillis();
        return (new Date().getTime() - trialPeriodStart) <= timeInTrialPeriodMillis;
    }

    static boolean isSubscribedOnce() {
        return puzzleMeAppStorage.getBoolean("isSubscribedOnce", false);
    }

    static void setSubscribedOnceToTrue() {
        SharedPreferences.Editor editor = puzzleMeAppStorage.edit();
        editor.putBoolean("isSubscribedOnce", true);
        editor.apply();
    }

    static long getLastPmdSyncedTsMillis() {
        return puzzleMeAppStorage.getLong("lastUpdatedTS", 0);
    }

    static void setLastPmdSyncedTsMillis(long millis) {
        SharedPreferences.Editor editor = puzzleMeAppStorage.edit();
        editor.putLong("lastUpdatedTS", millis);
        editor.apply();
    }

    public static String getUserAgent() {
        return puzzleMeAppStorage.getString("userAgent", null);
    }

    static void setUserAgent(String value) {
        SharedPreferences.Editor editor = puzzleMeAppStorage.edit();
        editor.putString("userAgent", value);
        editor.apply();
    }

    static void setSignInPlatform(String value) {
        SharedPreferences.Editor editor = puzzleMeAppStorage.edit();
        editor.putString("signInPlatform", value);
        editor.apply();
    }

    static String getSignInPlatform() {
        return puzzleMeAppStorage.getString("signInPlatform", null);
    }

    /**
     * Generic string accessors for keys that have no dedicated method; they share the same store
     * and key space as the named accessors.
     */
    static void setString(String key, String value) {
        SharedPreferences.Editor editor = puzzleMeAppStorage.edit();
        editor.putString(key, value);
        editor.apply();
    }

    static String getString(String key) {
        return puzzleMeAppStorage.getString(key, null);
    }

    /**
     * The only accessor that tolerates an uninitialised store, returning without writing anything.
     */
    static void setNotificationsSetupToTrue() {
        if (puzzleMeAppStorage == null) return;
        SharedPreferences.Editor editor = puzzleMeAppStorage.edit();
        editor.putBoolean("notificationsSetup", true);
        editor.apply();
    }

    /**
     * Returns a map of every stored key, which getDebugInfoString converts to JSON for the report.
     */
    static Map<String,?> getAppStorageData() {
        return puzzleMeAppStorage.getAll();
    }

    /**
     * Read-modify-write of one JSON file that holds settings for every tab, each under its tab
     * name. An existing file is read whole via getSettings with a null tab, the new tab's object
     * replaces any earlier entry for that tab, and the full object is written back. If the
     * existing file is empty or not valid JSON, or jsonString does not parse, the exception is
     * logged and the file is left unchanged.
     */
    static void saveSettings(File path, String jsonString, String tabName) {
        try {
            File dataDirectory = new File(path, PMConfig.PM_DATA_DIR);
            if (!dataDirectory.exists()) {
                if (!dataDirectory.mkdirs()) {
                    log(TAG, Log.WARN, "saveSettings could not create data directory");
                }
            }

            File settingsFile = new File(dataDirectory, PMConfig.SETTINGS_FILE);

            // We store settings for all the tabs in the settings.json
            // fetch previously stored settings for other tabs
            JSONObject jsonRootObject;
            if (settingsFile.exists()) {
                jsonRootObject = new JSONObject(getSettings(path, null));
            } else {
                jsonRootObject = new JSONObject();
            }

            // add the new input settings
            JSONObject jsonObject = new JSONObject(jsonString);
            jsonRootObject.put(tabName, jsonObject);

            // write all the settings to settings.json
            try (FileOutputStream outputStream = new FileOutputStream(settingsFile)) {
                outputStream.write(jsonRootObject.toString().getBytes(StandardCharsets.UTF_8));
            }
            log(TAG, Log.DEBUG, tabName + " settings saved in file:" + settingsFile.getAbsolutePath());
        } catch (Exception e) {
            logException(TAG,"saveSettings", e);
        }
    }

    /**
     * Returns the whole settings JSON text when tabName is null, or the JSON text of that tab's
     * entry. Null comes back when the directory or file is missing, the tab has no entry, or
     * reading or parsing fails.
     */
    static String getSettings(File path, String tabName) {
        String settings = null;
        try {
            File dataDirectory = new File(path, PMConfig.PM_DATA_DIR);
            if (!dataDirectory.exists()) {
                return null;
            }

            File settingsFile = new File(dataDirectory, PMConfig.SETTINGS_FILE);
            if (!settingsFile.exists()) {
                return null;
            }

            FileInputStream inputStream = new FileInputStream(settingsFile);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String receiveString;
            // readLine drops line breaks and the lines are joined with nothing between them; JSON
            // still parses because line breaks outside strings are only whitespace.
            while ( (receiveString = reader.readLine()) != null ) {
                stringBuilder.append(receiveString);
            }
            reader.close();
            String jsonString = stringBuilder.toString();

            // the user has requested all the settings
            if (tabName == null) return jsonString;

            // now return settings only for the requested tab
            JSONObject jsonRootObject = new JSONObject(jsonString);
            if (jsonRootObject.has(tabName)) {
                settings = jsonRootObject.get(tabName).toString();
            }
        } catch (Exception e) {
            logException(TAG,"getSettings", e);
        }
        return settings;
    }

    /**
     * Builds a string of JavaScript assignments for the page to run, such as "window.isSubscribed
     * = true;window.isSubscribedOnce = false;" and so on. The subscription state is passed in,
     * while the other values come from the store at call time.
     */
    static String getWindowVariables(boolean isSubscribedNow) {
        boolean isSubscribedOnce = isSubscribedOnce();
        boolean isSignedIn = isSignedIn();
        boolean isInTrialPeriod = isInTrialPeriod();
        long trialPeriodStart = getTrialPeriodStartMillis();
        long timeInTrialPeriodMillis = getTimeInTrialPeriodMillis();
        boolean isTosAccepted = isTosAccepted();

        String jsWindowVariables = "window.isSubscribed = " + isSubscribedNow + ";";
        jsWindowVariables += "window.isSubscribedOnce = " + isSubscribedOnce + ";";
        jsWindowVariables += "window.isSignedIn = " + isSignedIn + ";";
        jsWindowVariables += "window.isInTrialPeriod = " + isInTrialPeriod + ";";
        jsWindowVariables += "window.trialPeriodStart = " + trialPeriodStart + ";";
        jsWindowVariables += "window.timeInTrialPeriodMillis = " + timeInTrialPeriodMillis + ";";
        jsWindowVariables += "window.tosAccepted = " + isTosAccepted + ";";

        return jsWindowVariables;
    }

    /**
     * Builds a plain-text report: header, every stored preference (with some values rewritten to
     * be readable), device and memory details, unsynced puzzle ids and the last 50 warning-level
     * log lines. If a step throws, the exception is logged and the text built so far is returned.
     */
    static String getDebugInfoString(PMActivity activity) {
        Map<String, ?> appStorage = getAppStorageData();
        JSONObject appStorageJson = new JSONObject(appStorage);

        String debugInfoStr = "********** DEBUG INFO **********\n\n";
        debugInfoStr += "Version and build : 1.4.1 build 50";

        try {
            // These put calls add two computed keys and overwrite three stored ones in the JSON
            // copy only; the preference store itself is not changed.
            appStorageJson.put("isSubscribed", activity.billing.hasAnyValidSubscription());
            appStorageJson.put("isInTrialPeriod", isInTrialPeriod());

            // Timestamps are shown in UTC so reports from different devices compare directly.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.UK);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            Long lastUpdatedTS = getLastPmdSyncedTsMillis();
            Date lastUpdatedDate = new Date(lastUpdatedTS);
            appStorageJson.put("lastUpdatedTS", lastUpdatedTS + " (" + sdf.format(lastUpdatedDate) + " UTC)");

            Long trialPeriodStartMillis = getTrialPeriodStartMillis();
            Date trialPeriodStartDate = new Date(trialPeriodStartMillis);
            appStorageJson.put("trialPeriodStart", trialPeriodStartMillis + " (" + sdf.format(trialPeriodStartDate) + " UTC)");

            Long timeInTrialPeriodMillis = getTimeInTrialPeriodMillis();
            // Integer division truncates to whole days, e.g. 1209600000 / 86400000 = 14, while
            // 1300000000 also gives 15 rather than 15.05.
            long timeInTrialPeriodDays = timeInTrialPeriodMillis / (1000*60*60*24);
            appStorageJson.put("timeInTrialPeriodMillis", timeInTrialPeriodMillis + " (" + timeInTrialPeriodDays + " days)");

            debugInfoStr += "\n";
            // Key order follows the JSON object's iteration, not the order the keys were stored.
            Iterator<String> it = appStorageJson.keys();
            while (it.hasNext()) {
                String key = it.next();
                debugInfoStr += "\n" + key + " : " + appStorageJson.get(key);
            }

            String deviceInfo  = "Android version : " + Build.VERSION.RELEASE +
                    "\nVersion SDK Number : " + Build.VERSION.SDK_INT +
                    "\nBrand : " + Build.BRAND +
                    "\nManufacturer : " + Build.MANUFACTURER +
                    "\nModel : " + Build.MODEL +
                    "\nProduct : " + Build.PRODUCT +
                    "\nTime : " + Build.TIME +
                    "\nUser : " + Build.USER
            ;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            int width = displayMetrics.widthPixels;

            deviceInfo += "\nDisplay Height : " + height + " pixels";
            deviceInfo += "\nDisplay Width : " + width + " pixels";

            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            long memAvailable = mi.availMem;
            long memTotal = mi.totalMem;

            deviceInfo += "\nTotal RAM : " + formatSize(memTotal);
            deviceInfo += "\nFree RAM : " + formatSize(memAvailable);

            // Internal Memory
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            long availableBlocks = stat.getAvailableBlocksLong();

            // Bytes are block count times block size; the long arithmetic avoids int overflow on
            // large partitions.
            long internalTotal = totalBlocks * blockSize;
            long internalFree = availableBlocks * blockSize;

            deviceInfo += "\nTotal Internal Mem : " + formatSize(internalTotal);
            deviceInfo += "\nFree Internal Mem : " + formatSize(internalFree);

            debugInfoStr += "\n\n" + deviceInfo;

            List<String> dirtyPuzzles = DBUtil.getPuzzleIdsOfDirtyPlays();
            debugInfoStr += "\n\n";
            debugInfoStr += "Unsync'ed plays: " + TextUtils.join(", ", dirtyPuzzles);
            String logs = getLogs(WARN, 50);
            debugInfoStr += "\n\n";
            debugInfoStr += "Logs:\n" + logs;
        } catch (Exception e) {
            logException(TAG, "getDebugInfoString", e);
        }
        return debugInfoStr;
    }

    /**
     * Writes the most recent 200 log lines at or above the given level to a new file in the cache
     * directory and returns that file. The name is "PuzzleApp-", the first 7 characters of the
     * uid, a dash, the current millis and ".log". If no uid is stored, substring throws before the
     * file is created and null is returned; if writing fails, the file may still be returned,
     * partly written.
     */
    static File getLogFile(PMActivity activity, int level) {
        File file = null;
        FileWriter writer = null;
        try {
            file = new File(activity.getCacheDir(), "PuzzleApp-" + getUid().substring(0,7)
                    + "-" + System.currentTimeMillis() + ".log");
            writer = new FileWriter(file);
            writer.append(PMUtils.getLogs(level, 200));
            writer.flush();
            writer.close();
        } catch (Exception e) {
            logException(TAG, "getLogFile", e);
        } finally {
            // Since we are writing to a file, closing the writer is particularly important to
            // ensure that all the data is correctly written to the file. So we close it in "finally".
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    logException(TAG, "getLogFile unable to close writer", e);
                }
            }
        }
        return file;
    }

    /**
     * Deletes every file in the cache directory whose text after the last dot is exactly "log",
     * which covers the files getLogFile writes. For example, "a.b.log" is removed, while
     * "x.log.gz" and "LOG" files are kept; the check is case-sensitive.
     */
    static void clearLogFiles(PMActivity activity) {
        try {
            List<String> fileList = new ArrayList<>();
            File oldFilesDir = new File(activity.getCacheDir().getAbsolutePath());
            if (oldFilesDir.exists()) {
                File[] files = oldFilesDir.listFiles();
                for (File file : files) {
                    String fileName = file.getName();
                    int i = fileName.lastIndexOf(".");
                    if (i != -1) {
                        String ext = fileName.substring(i + 1);
                        if ("log".equals(ext)) {
                            fileList.add(fileName);
                        }
                    }
                }
            }
            // Names are collected first and deleted in a second pass; a file that fails to delete
            // is logged and the rest are still attempted.
            for (String fileName : fileList) {
                File f = new File(activity.getCacheDir(), fileName);
                if (f.exists() && f.isFile()) {
                    if (f.delete()) {
                        log(TAG, INFO, "Deleted old log file: " + fileName);
                    } else {
                        log(TAG, WARN, "Unable to delete old log file: " + fileName);
                    }
                }
            }
        } catch (Exception e) {
            logException(TAG, "Exception is clearing log files", e);
        }

    }

    /**
     * Scales by 1024 at most twice, so the largest unit is MB, and inserts thousands separators.
     * For example, 3221225472 bytes becomes 3145728 KB and then 3072 MB, shown as "3,072MB"; 512
     * stays "512" with no suffix. Division truncates, so 2047 gives "1KB".
     */
    static String formatSize(long size) {
        String suffix = null;

        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Commas are placed from the right every three digits; for "3145728" the offsets are 4 and
        // then 1, giving "3,145,728".
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

    /**
     * Returns a UTC calendar at midnight for the given year, zero-based month and day, with a null
     * day meaning the first of the month. Any parse failure, including a null year or month, makes
     * all three fall back to today's values, so a bad day string also discards a good year and
     * month. A month outside 0 to 11 leaves the calendar on today's date and only clears the time.
     */
    static Calendar getCalendarForStartOfDate(String year, String month, String day) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int iYear, iMonth, iDay;
        try {
            iYear = Integer.parseInt(year);
            iMonth = Integer.parseInt(month);
            iDay = (day != null) ? Integer.parseInt(day) : -1;
        } catch (Exception e) {
            iYear = calendar.get(Calendar.YEAR);
            iMonth = calendar.get(Calendar.MONTH);
            iDay = (day != null) ? calendar.get(Calendar.DAY_OF_MONTH) : -1;
        }

        boolean isValidMonth = iMonth >= 0 && iMonth <= 11;
        if (iDay == -1) {
            iDay = 1;
        }

        // only move to the given date when the month is valid
        if (isValidMonth) {
            // Calendar is lenient by default, so an out-of-range day rolls into the next or
            // previous month instead of throwing.
            calendar.set(iYear, iMonth, iDay);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    /**
     * Converts the keys and values of a json object into a form URL-encoded string.
     * @param data A json object
     * @return the encoded string, or an empty string on error
     */
    public static String jsonToURI(JSONObject data) {
        // Keys are written as given and only values are URL-encoded; for example {"a":"x y"}
        // becomes "a=x+y". Any exception returns an empty string, not a partial result.
        String ret = "";
        try {
            int count = 0;
            Iterator<String> it = data.keys();
            while (it.hasNext()) {
                if (count != 0) ret += "&";
                String key = it.next();
                ret += key + "=" + URLEncoder.encode(data.getString(key), "UTF-8");
                count++;
            }
            return ret;
        } catch (Exception e) {
            logException(TAG, "getFormURLEncodedString", e);
            return "";
        }
    }

    /**
     * Sends the play state of a puzzle to the score server on a background thread. When the
     * server answers with status 0, the play is marked as synced in the database.
     * @param dataToSend A json object that contains at least userId, series and id
     */
    public static void postPlayStateToServer(JSONObject dataToSend) {
        // These three keys are required because they identify the play whose dirty bit is cleared
        // after a successful reply.
        if (!dataToSend.has("userId") || !dataToSend.has("series") || !dataToSend.has("id")) {
            log(TAG, WARN, "postPlayStateToServer received bad playState: " + dataToSend.toString());
            return;
        }
        // The request runs on a new thread, so this method returns at once and reports nothing to
        // the caller; the outcome appears only in the log and in the database.
        new Thread(new Runnable() {
            public void run() {
                try {
                    URL url = new URL("https://score-server.example/postScore");
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    urlConnection.setRequestProperty("User-Agent", PMUtils.getUserAgent());
                    urlConnection.setDoOutput(true);

                    try (OutputStream os = urlConnection.getOutputStream()) {
                        byte[] jsonString = dataToSend.toString().getBytes(StandardCharsets.UTF_8);
                        os.write(jsonString, 0, jsonString.length);
                    }

                    // Any reply other than 200 is read from the error stream, and its body is
                    // still parsed as JSON; the status field inside the body, not the HTTP code,
                    // decides whether the play is marked as synced.
                    BufferedReader br;
                    int statusCode = urlConnection.getResponseCode();
                    if (statusCode == 200) {
                        br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8));
                        log(TAG, DEBUG, "postPlayStateToServer succeeded");
                    } else {
                        br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), StandardCharsets.UTF_8));
                        log(TAG, WARN, "postPlayStateToServer: " + statusCode);
                    }
                    StringBuilder responseBuilder = new StringBuilder();
                    String inputLine;
                    while ((inputLine = br.readLine()) != null) {
                        responseBuilder.append(inputLine);
                    }
                    JSONObject responseJson = new JSONObject(responseBuilder.toString());
                    if (responseJson.has("status")) {
                        int jsonStatusCode = responseJson.getInt("status");
                        // Only a status of exactly 0 sets the dirty bit to 0; a body without a
                        // status field changes nothing and logs nothing.
                        if (jsonStatusCode == 0) {
                            log(TAG, DEBUG, "postPlayStateToServer successful, received status 0");
                            DBUtil.updateDirtyBit(dataToSend.getString("userId"),
                                    dataToSend.getString("series"), dataToSend.getString("id"), 0);
                        } else {
                            log(TAG, WARN, "postPlayStateToServer failed received status: " + jsonStatusCode);
                        }
                    }
                    br.close();
                } catch (Exception e) {
                    logException(TAG, "postPlayStateToServer", e);
                }

            }
        }).start();
    }

    /**
     * Schedules a repeating daily broadcast to NotificationReceiver at the configured hour and
     * minute in the configured time zone, then records in the store that this has been done.
     */
    public static void setDailyNotificationSeries(Context activity) {
        // The calendar starts at the current moment, so the first trigger is today at the set
        // time; if that time has already passed, AlarmManager delivers the first alarm right away
        // and then repeats daily.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone(GuardianConfig.NOTIFICATION_TIMEZONE));
        calendar.set(Calendar.HOUR_OF_DAY, GuardianConfig.NOTIFICATION_TIME_HOUR_OF_DAY);
        calendar.set(Calendar.MINUTE, GuardianConfig.NOTIFICATION_TIME_MINUTE);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Intent alarmIntent = new Intent(activity, NotificationReceiver.class);
        // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent on every
        // call, so scheduling again replaces the existing alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The next alarm clock is only logged and does not affect scheduling.
        AlarmManager.AlarmClockInfo alarmClockInfo = alarmManager.getNextAlarmClock();
        if (alarmClockInfo != null) {
            log(TAG, WARN, "Next alarm clock is not null, alarmClockInfo: " + alarmClockInfo);
        }
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
        log(TAG, INFO, "setDailyNotification at " + calendar.getTimeInMillis() +
                " interval (ms): " + AlarmManager.INTERVAL_DAY);
        setNotificationsSetupToTrue();
    }

    /**
     * Schedules the daily alarm only if the store does not yet record it, so after the first
     * successful call, later calls do nothing.
     */
    static void setupNotifications(PMActivity activity) {
        boolean isNotificationsSetup = puzzleMeAppStorage.getBoolean("notificationsSetup", false);
        if (!isNotificationsSetup) {
            setDailyNotificationSeries(activity);
        }
    }

    /**
     * Maps an android.util.Log level constant to the matching Log call; an unknown level is logged
     * as a warning under this class's tag, with the original tag, level and message included.
     */
    public static void log(String tag, int level, String msg) {
        switch (level) {
            case VERBOSE:
                Log.v(tag, msg);
                break;
            case DEBUG:
                Log.d(tag, msg);
                break;
            case INFO:
                Log.i(tag, msg);
                break;
            case WARN:
                Log.w(tag, msg);
                break;
            case ERROR:
                Log.e(tag, msg);
                break;
            default:
                Log.w(TAG, "Logging level not defined, tag = " + tag + " level = " + level + " msg = " + msg);
        }
    }

    /**
     * Writes the message and full stack trace at error level; logNetworkException below does the
     * same at warning level.
     */
    public static void logException(String tag, String msg, Exception e) {
        Log.e(tag, msg + " exception: " + Log.getStackTraceString(e));
    }

    public static void logNetworkException(String tag, String msg, Exception e) {
        Log.w(tag, msg + " exception: " + Log.getStackTraceString(e));
    }

    /**
     * Runs logcat in dump mode (-d) for the last numLines lines (-t). The filter keeps one fixed
     * tag at debug level and every other tag at the requested level or above. An unknown level
     * keeps the default "I". Only IOException is caught, and on it whatever was read so far is
     * returned.
     */
    public static String getLogs(int level, int numLines) {
        StringBuilder logBuffer = new StringBuilder();
        String logLevel = "I";

        try {
            switch (level) {
                case VERBOSE:
                    logLevel = "V";
                    break;
                case DEBUG:
                    logLevel = "D";
                    break;
                case INFO:
                    logLevel = "I";
                    break;
                case WARN:
                    logLevel = "W";
                    break;
                case ERROR:
                    logLevel = "E";
                    break;
                default:
            }

            String command = "logcat -d -t " + numLines + " uk.co.albeno.puzzles:D *:" + logLevel;
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                logBuffer.append(line + "\n");
            }
            bufferedReader.close();
            // The process is destroyed after its output is drained, so no logcat process is left
            // running.
            process.destroy();
        } catch (IOException e) {
            PMUtils.logException(TAG, "getLogs", e);
        }

        return logBuffer.toString();
    }

    /**
     * Overloads treat null and empty alike, used for stored strings and string sets that may be
     * absent.
     */
    static boolean nullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    static boolean nullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
