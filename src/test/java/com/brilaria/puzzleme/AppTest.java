/*
 * Shared base for Robolectric tests that drive the app through its JavaScript bridge, with each
 * test starting as a fresh process. freshProcess runs before each test. It nulls the static
 * storage, the two databases, analytics and auth storage, and resets the subscription flag, the
 * billing client and the recorded web view events, so nothing carries over from one test to the
 * next. Tests then call launch or launchAccepted, which store the Host in the shared host field.
 * page, script and sync all read that field, so they need a launch first. The static builders
 * metadata, play and base64 make server-shaped JSON, which sync groups by set and hands to
 * platformSavePmdPdPpd.
 */
package com.brilaria.puzzleme;

import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import uk.co.albeno.puzzles.GuardianAuth;

/**
 * Base of the app's tests: each test is a fresh process of the app, launched through the Host as
 * a phone would launch it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000). Tests use it to offset publish and update
     * times from now.
     */
    static final long DAY = 86400000L;

    /**
     * Set by each launch and null before it, so page, script and sync throw NullPointerException
     * if a test calls them before launching.
     */
    protected Host host;

    @Before
    public void freshProcess() {
        // Clearing these statics makes the app reopen storage and databases on next use, as a cold
        // start would. Without it, one test's stored terms, puzzles and plays would leak into the
        // next test.
        ReflectionHelpers.setStaticField(PMUtils.class, "puzzleMeAppStorage", null);
        ReflectionHelpers.setStaticField(DBUtil.class, "puzzlesDatabase", null);
        ReflectionHelpers.setStaticField(DBUtil.class, "playsDatabase", null);
        ReflectionHelpers.setStaticField(PMAnalytics.class, "firebaseAnalytics", null);
        ReflectionHelpers.setStaticField(GuardianAuth.class, "guardianAuthStorage", null);
        // This flag is a plain public static, so it is reset by assignment rather than by
        // reflection.
        GuardianAuth.hasValidSubscription = false;
        BillingClient.clearForTest();
        HostWebView.events.clear();
        HostWebView.loaded.clear();
    }

    /** Launches SplashScreen with extras given as key, value pairs. */
    protected Host launch(String... extras) {
        Map<String, String> map = new LinkedHashMap<>();
        // Extras come as alternating key and value, so launch("set", "a", "id", "1") gives {set=a,
        // id=1}. An odd count throws ArrayIndexOutOfBoundsException on the last key. A repeated
        // key keeps its later value.
        for (int i = 0; i < extras.length; i += 2) {
            map.put(extras[i], extras[i + 1]);
        }
        // A null second argument makes this a plain launch rather than one from a link, as
        // LaunchTest's link case shows.
        host = Host.launch(map, null);
        return host;
    }

    /** Launches and accepts the privacy terms, which leaves the app on home. */
    protected Host launchAccepted() throws Exception {
        launch();
        // Both choices are true, so tests built on this run with saved gameplay data and analytics
        // switched on.
        host.call("platformAcceptPrivacyTOS", "{\"gameplay-data\":true,\"ga\":true}");
        return host;
    }

    protected String page() {
        return host.activity.webView.getUrl();
    }

    protected String script() {
        // Only the most recently evaluated script is visible. Assertions therefore see just the
        // last script a bridge call produced.
        return shadowOf(host.activity.webView).getLastEvaluatedJavascript();
    }

    /** Puzzle metadata as the puzzle server sends it. */
    static JSONObject metadata(String set, String id, long publishTime, String author) throws Exception {
        // Formats as day, full English month name and four-digit year, in UTC so the text does not
        // depend on the test machine's time zone.
        SimpleDateFormat format = new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("id", id).put("set", set).put("title", "Puzzle " + id)
                .put("description", "").put("copyright", "").put("help", "").put("author", author)
                .put("authorURL", "").put("authorEmail", "").put("subtitle", "").put("w", 15).put("h", 15)
                .put("nWords", 30).put("contestModeEnabled", false).put("creationTime", publishTime)
                .put("publishTime", publishTime).put("formattedPublishTime", format.format(publishTime));
    }

    /** A play with every field a stored play needs. */
    static JSONObject play(String userId, String series, String id, int playState, long updatedTimestamp)
            throws Exception {
        // Both timestamps get the same value, and dirty is 1. HomeTest shows that a play lacking
        // any one of these fields is refused, so every field is set here.
        JSONObject play = new JSONObject().put("userId", userId).put("series", series).put("id", id)
                .put("timestamp", updatedTimestamp).put("updatedTimestamp", updatedTimestamp)
                .put("playState", playState).put("boxVal", "AB").put("boxState", "").put("playLog", "")
                .put("haveCRMId", false).put("dirty", 1);
        for (String count : new String[] {"score", "timeTaken", "timeOnPage", "nHintClicks", "nWordSelects",
                "nClueClicks", "nBoxClicks", "nKeyPresses", "nBackspacePresses", "nDotPresses", "nArrowPresses",
                "nLetterEntered", "term", "nPrints"}) {
            play.put(count, 0);
        }
        return play;
    }

    static String base64(JSONObject json) {
        // NO_WRAP keeps the output on one line, so it can sit inside a JSON value and a
        // single-quoted script literal.
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Hands the app synced data through the bridge, as the home page does after a fetch. */
    protected void sync(JSONArray metadata, JSONObject puzzles, JSONObject plays, String timestamp) throws Exception {
        JSONObject setToMetadata = new JSONObject();
        // Groups the flat list by each item's set while keeping input order. For items a1 and a2
        // in set A and b1 in set B, the result is {A:[a1,a2], B:[b1]}.
        for (int i = 0; i < metadata.length(); i++) {
            String set = metadata.getJSONObject(i).getString("set");
            setToMetadata.put(set, setToMetadata.optJSONArray(set) == null
                    ? new JSONArray().put(metadata.get(i)) : setToMetadata.getJSONArray(set).put(metadata.get(i)));
        }
        JSONObject response = new JSONObject().put("metadata", setToMetadata).put("puzzles", puzzles)
                .put("plays", plays);
        // Passing null leaves out the timestamp, so the stored sync time stays as it was.
        if (timestamp != null) {
            response.put("timestamp", timestamp);
        }
        // The whole response goes over the bridge as one JSON string, with a trailing true passed
        // as given.
        host.call("platformSavePmdPdPpd", response.toString(), true);
    }
}
