/*
 * Tests privacy-terms acceptance, privacy settings, the data handed to home, saving synced data,
 * refresh with pause and resume, and search. Each test calls bridge methods on host and then
 * checks the loaded URL, the last evaluated script or stored state. Data reaches the app only
 * through sync. The JSON the app assigns to window variables is cut out of the script with between
 * and parsed. logged checks Robolectric's captured log for a message prefix.
 */
package com.brilaria.puzzleme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Jobs 2 (Accept privacy terms), 3 (Privacy settings), 4 (Home), 5 (Save synced data),
 * 6 (Refresh, pause, resume) and 12 (Search).
 */
public class HomeTest extends AppTest {

    private static boolean logged(String tag, String message) {
        // Matches by prefix, so a message with extra detail after the expected text still counts.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.startsWith(message));
    }

    @Test
    public void acceptingTheTermsStoresTheChoicesAndSwitchesAnalyticsWithGa() throws Exception {
        launch();
        // Without the "gameplay-data" key the call stores nothing, and the terms page stays
        // loaded.
        host.call("platformAcceptPrivacyTOS", "{\"ga\":true}");
        assertEquals("a missing key stores nothing", "file:///android_asset/guardian/privacy-tos.html", page());
        assertFalse(PMUtils.isTosAccepted());

        host.call("platformAcceptPrivacyTOS", "{\"gameplay-data\":false,\"ga\":true}");
        assertTrue(PMUtils.isTosAccepted());
        assertTrue(PMUtils.isGaAllowed());
        assertFalse(PMUtils.isSaveGamePlayDataAllowed());
        assertTrue(page().startsWith("file:///android_asset/guardian/home.html"));
        // These log checks show that the crash reporting, analytics and attribution libraries were
        // switched on once ga was accepted as true.
        assertTrue(logged("FirebaseCrashlytics", "Collection enabled"));
        assertTrue(logged("FirebaseAnalytics", "Collection enabled"));
        assertTrue(logged("Adjust", "onCreate"));

        host.call("platformLoadPrivacySettings");
        assertEquals("file:///android_asset/guardian/privacy-settings.html", page());
        // The settings page is handed the choices exactly as they were stored by the second
        // accept.
        assertTrue(script().contains("window.privacySettingsJson = JSON.stringify({\"gameplay-data\":false,\"ga\":true});"));

        // Accepting again with ga false turns analytics collection back off.
        host.call("platformAcceptPrivacyTOS", "{\"gameplay-data\":true,\"ga\":false}");
        assertFalse(PMUtils.isGaAllowed());
        assertTrue(logged("FirebaseAnalytics", "Collection disabled"));
    }

    @Test
    public void homeGetsEachSetsSevenNewestPuzzlesAndTheUsersPlays() throws Exception {
        launchAccepted();
        long now = System.currentTimeMillis();
        JSONArray metadata = new JSONArray();
        // Eight puzzles published one to eight days ago, plus one a day ahead. Home should get
        // only the seven newest past ones, c1 to c7, so c8 (the oldest) and the future one are
        // left out.
        for (int i = 1; i <= 8; i++) {
            metadata.put(metadata("guardian-cryptic", "c" + i, now - i * DAY, "Araucaria"));
        }
        metadata.put(metadata("guardian-cryptic", "future", now + DAY, "Araucaria"));
        // c2's play carries another user id, so it is stored but must not reach this user's home.
        JSONObject plays = new JSONObject().put("guardian-cryptic", new JSONObject()
                .put("c1", base64(play(PMUtils.getUid(), "guardian-cryptic", "c1", 4, now)))
                .put("c2", base64(play("someone-else", "guardian-cryptic", "c2", 4, now))));
        sync(metadata, new JSONObject(), plays, null);

        host.call("platformLoadHome", "cryptic");
        // The argument to platformLoadHome becomes the scrollTo query value.
        assertTrue(page().endsWith("&scrollTo=cryptic"));
        String script = script();
        JSONObject homeMetadata = new JSONObject(between(script, "window.metadataJson = JSON.stringify(", ");"));
        JSONArray cryptic = homeMetadata.getJSONArray("guardian-cryptic");
        assertEquals(7, cryptic.length());
        assertEquals("c1", cryptic.getJSONObject(0).getString("id"));
        assertEquals("c7", cryptic.getJSONObject(6).getString("id"));
        JSONObject homePlays = new JSONObject(between(script, "window.playsJson = JSON.stringify(", ");"))
                .getJSONObject("guardian-cryptic");
        assertTrue(homePlays.has("c1"));
        assertFalse("another user's play", homePlays.has("c2"));
        assertTrue(homeMetadata.has("free-puzzles-of-day"));
        // A fresh install with no sign-in counts as in its trial period.
        assertTrue(script.contains("window.isSignedIn = false;") && script.contains("window.isInTrialPeriod = true;"));
        assertTrue(script.endsWith("window.onReady();"));
    }

    @Test
    public void savingSyncedDataStoresItKeepsTheNewerPlayAndSetsTheSyncTime() throws Exception {
        launchAccepted();
        String uid = PMUtils.getUid();
        long now = System.currentTimeMillis();
        JSONArray metadata = new JSONArray().put(metadata("guardian-quick", "q1", now - DAY, "Vlad"));
        JSONObject puzzles = new JSONObject().put("guardian-quick", new JSONObject().put("q1", "Q1-TEXT"));
        // The first sync stores one puzzle, its text, a play with updatedTimestamp 2000, and a
        // numeric timestamp that becomes the sync time.
        sync(metadata, puzzles, new JSONObject().put("guardian-quick", new JSONObject().put("q1",
                base64(play(uid, "guardian-quick", "q1", 2, 2000)))), "1797000000000");
        assertEquals(1, DBUtil.getPuzzleMetadata("guardian-quick", null, null, 0, 10).length());
        assertEquals("Q1-TEXT", Puzzle.PuzzleHelper.getRawC(host.activity.getFilesDir(), "guardian-quick", "q1"));
        assertEquals(1797000000000L, PMUtils.getLastPmdSyncedTsMillis());
        // After saving, the page is told the new sync time and asked to update.
        assertTrue(script().endsWith("window.since = 1797000000000;window.updateHomeCallback();"));

        // This play's 1000 is older than the stored 2000, so playState 2 stays. The unparseable
        // timestamp leaves the sync time unchanged.
        sync(new JSONArray(), new JSONObject(), new JSONObject().put("guardian-quick", new JSONObject().put("q1",
                base64(play(uid, "guardian-quick", "q1", 4, 1000)))), "not a number");
        assertEquals("an older play loses", 2, DBUtil.getPlaySnapshot(uid, "guardian-quick", "q1").getInt("playState"));
        assertEquals("a bad timestamp keeps the sync time", 1797000000000L, PMUtils.getLastPmdSyncedTsMillis());

        JSONObject incomplete = play(uid, "guardian-quick", "q1", 4, 3000);
        // Dropping one count field makes the play incomplete, so addOrUpdatePlaySnapshot refuses
        // it and returns false.
        incomplete.remove("nPrints");
        assertFalse("a play missing a field is not stored", DBUtil.addOrUpdatePlaySnapshot(incomplete));
        // A complete play at 3000 is newer than the stored 2000, so it replaces the play and
        // playState becomes 4.
        sync(new JSONArray(), new JSONObject(), new JSONObject().put("guardian-quick", new JSONObject().put("q1",
                base64(play(uid, "guardian-quick", "q1", 4, 3000)))), null);
        assertEquals("a newer play wins", 4, DBUtil.getPlaySnapshot(uid, "guardian-quick", "q1").getInt("playState"));
    }

    @Test
    public void pullingHomeRefreshesAndPlayerPagesHearOfPauseAndResume() throws Exception {
        launchAccepted();
        // On home, refresh and resume both hand over the stored sync time, which no sync in this
        // test has changed, and call the refresh handler. The two scripts differ in spacing and in
        // the window prefix.
        host.run("refresh", new JSONArray());
        assertEquals("window.since = 1640995200000; window.refreshHandler();", script());
        host.run("pause", new JSONArray());
        host.run("resume", new JSONArray());
        assertEquals("window.since = 1640995200000; refreshHandler();", script());

        // With a puzzle page open, pause and resume call the background and foreground handlers
        // instead.
        host.call("platformLoadPuzzle", "guardian-quick", "q1", "crossword");
        host.run("pause", new JSONArray());
        assertEquals("window.backgroundEventHandler();", script());
        host.run("resume", new JSONArray());
        assertEquals("window.foregroundEventHandler();", script());
        // Refresh away from home evaluates nothing, so the last script is still the foreground
        // call.
        host.run("refresh", new JSONArray());
        assertEquals("no pull to refresh off home", "window.foregroundEventHandler();", script());
    }

    @Test
    public void searchGetsEverySettersName() throws Exception {
        launchAccepted();
        long now = System.currentTimeMillis();
        // Three puzzles with two distinct setters, one of whom has two puzzles. The list must
        // therefore hold each name once, giving length 2.
        sync(new JSONArray().put(metadata("guardian-quick", "q1", now, "Vlad"))
                .put(metadata("guardian-cryptic", "c1", now, "Paul")).put(metadata("guardian-cryptic", "c2", now, "Vlad")),
                new JSONObject(), new JSONObject(), null);
        host.call("platformLoadSearch");
        assertEquals("file:///android_asset/guardian/search.html", page());
        JSONArray setters = new JSONArray(between(script(), "window.settersList = JSON.stringify(", ");"));
        assertEquals(2, setters.length());
        // Order is not asserted, only that both names are present.
        assertTrue(List.of(setters.getString(0), setters.getString(1)).containsAll(List.of("Vlad", "Paul")));
    }

    static String between(String text, String start, String end) {
        // Takes the text after the first start marker up to the next end marker. For example,
        // between("a(x);b", "a(", ");") returns "x". If start is missing, indexOf gives -1, so the
        // cut begins at start.length() - 1.
        int from = text.indexOf(start) + start.length();
        return text.substring(from, text.indexOf(end, from));
    }
}
