/*
 * Tests opening a puzzle, the trial and subscription gate, the free puzzle of the day, printing,
 * share, email and toast. syncOnePuzzle stores q1 with its text and this user's play, so opening
 * it has data to hand over. The opening checks read rawc, rawp and raws from the last script.
 * WebViewState takes a snapshot of a separate print web view. ReflectionSignIn sets an access
 * token and the signed-in flag together, as a real sign-in would.
 */
package com.brilaria.puzzleme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import uk.co.albeno.puzzles.GuardianAuth;
import uk.co.albeno.puzzles.GuardianConfig;

/** Jobs 7 (Open a puzzle), 9 (Player settings), 13 (Print), 14 (Share), 15 (Email), 16 (Toast). */
public class PuzzleTest extends AppTest {
    /**
     * URL prefix of the q1 crossword page; uid and other query values follow it.
     */
    private static final String CROSSWORD = "file:///android_asset/guardian/crossword.html?id=q1&set=guardian-quick";

    private void syncOnePuzzle() throws Exception {
        long now = System.currentTimeMillis();
        JSONObject play = play(PMUtils.getUid(), "guardian-quick", "q1", 2, now);
        // q1 was published three days ago and has a play with state 2 updated now.
        sync(new JSONArray().put(metadata("guardian-quick", "q1", now - 3 * DAY, "Vlad")),
                new JSONObject().put("guardian-quick", new JSONObject().put("q1", "Q1-TEXT")),
                new JSONObject().put("guardian-quick", new JSONObject().put("q1", base64(play))), null);
    }

    @Test
    public void theOpenedPuzzleGetsItsTextOwnPlayAndItsTypesSettings() throws Exception {
        launchAccepted();
        syncOnePuzzle();
        // Settings are stored per puzzle type. The second crossword save replaces the first, so
        // the page gets only skipFilled.
        host.call("platformSaveSettings", "crossword", "{\"showTimer\":true}");
        host.call("platformSaveSettings", "sudoku", "{\"showTimer\":false}");
        host.call("platformSaveSettings", "crossword", "{\"skipFilled\":true}");

        host.call("platformLoadPuzzle", "guardian-quick", "q1", "crossword");
        assertTrue(page().startsWith(CROSSWORD + "&uid=" + PMUtils.getUid()));
        String script = script();
        assertTrue(script.contains("window.rawc = 'Q1-TEXT';"));
        // 15 is the length of "window.rawp = '", so the cut starts at the base64 play and ends at
        // the next single quote.
        String rawp = script.substring(script.indexOf("window.rawp = '") + 15);
        // Flag 0 is Base64.DEFAULT, which also decodes the NO_WRAP text made by base64.
        JSONObject play = new JSONObject(new String(android.util.Base64.decode(
                rawp.substring(0, rawp.indexOf('\'')), 0), StandardCharsets.UTF_8));
        assertEquals("q1", play.getString("id"));
        assertTrue(script.contains("window.raws = '" + base64(new JSONObject("{\"skipFilled\":true}")) + "';"));
        assertTrue(script.endsWith("window.onReady();"));
        // Sudoku settings are kept apart from crossword's and are unchanged by the later crossword
        // save.
        assertEquals("{\"showTimer\":false}", PMUtils.getSettings(host.activity.getFilesDir(), "sudoku"));
    }

    @Test
    public void theGateLetsInTrialFreeAndSubscribedSignedInUsersOnly() throws Exception {
        launchAccepted();
        syncOnePuzzle();
        // Sets the trial start so that one minute of the trial remains, so the puzzle still opens.
        PMUtils.setTrialPeriodStartMillis(System.currentTimeMillis() - GuardianConfig.TIME_IN_TRIAL_PERIOD_MILLIS + 60000);
        host.call("platformLoadPuzzle", "guardian-quick", "q1", "crossword");
        assertTrue("in the trial's last minute", page().startsWith(CROSSWORD));

        // One minute past the trial, the user is sent to sign-in with the subscribe flag.
        PMUtils.setTrialPeriodStartMillis(System.currentTimeMillis() - GuardianConfig.TIME_IN_TRIAL_PERIOD_MILLIS - 60000);
        host.call("platformLoadPuzzle", "guardian-quick", "q1", "crossword");
        assertEquals("file:///android_asset/guardian/sign-in.html?gotoSubscribe=1", page());

        // Signed in without a subscription, the user is sent to the subscribe page instead.
        ReflectionSignIn.signIn();
        host.call("platformLoadPuzzle", "guardian-quick", "q1", "crossword");
        assertEquals("file:///android_asset/guardian/subscribe.html", page());

        // Signed in and subscribed, the puzzle opens. Signing out with the flag still set leads to
        // plain sign-in, without the subscribe flag.
        GuardianAuth.hasValidSubscription = true;
        host.call("platformLoadPuzzle", "guardian-quick", "q1", "crossword");
        assertTrue(page().startsWith(CROSSWORD));
        PMUtils.setSignedIn(false);
        host.call("platformLoadPuzzle", "guardian-quick", "q1", "crossword");
        assertEquals("file:///android_asset/guardian/sign-in.html", page());

        // An unknown puzzle type leaves the current page as it was.
        host.call("platformLoadPuzzle", "guardian-quick", "q1", "wordsearch");
        assertEquals("an unknown type loads nothing", "file:///android_asset/guardian/sign-in.html", page());
    }

    @Test
    public void theFreePuzzleOfTheDayOpensOutOfTheTrial() throws Exception {
        launchAccepted();
        PMUtils.setTrialPeriodStartMillis(0);
        // Whole UTC days since the epoch, used to pick the free set by day modulo the array
        // length, so the test stores puzzles in the set the app should choose today.
        int day = (int) (System.currentTimeMillis() / DAY);
        String freeSet = GuardianConfig.FREE_PUZZLE_2_SETS[day % GuardianConfig.FREE_PUZZLE_2_SETS.length];
        long now = System.currentTimeMillis();
        // Two puzzles in today's free set, one and two days old. Only the newer one should be the
        // free puzzle of the day.
        sync(new JSONArray().put(metadata(freeSet, "new", now - DAY, "A")).put(metadata(freeSet, "old", now - 2 * DAY, "A")),
                new JSONObject(), new JSONObject(), null);
        // The cast passes a single null argument rather than a null varargs array.
        host.call("platformLoadHome", (Object) null);
        assertTrue(script().contains("\"free-puzzles-of-day\":[{") && script().contains("\"id\":\"new\""));

        // The trial is over, so the older puzzle is gated and only the free one opens.
        host.call("platformLoadPuzzle", freeSet, "old", "sudoku");
        assertEquals("file:///android_asset/guardian/sign-in.html?gotoSubscribe=1", page());
        host.call("platformLoadPuzzle", freeSet, "new", "sudoku");
        assertTrue(page().startsWith("file:///android_asset/guardian/sudoku.html?id=new&set=" + freeSet));
    }

    @Test
    public void printLoadsThePrintPageWithAnswersThenHandsAPrintJobToThePrintService() throws Exception {
        launchAccepted();
        syncOnePuzzle();
        host.report();
        // boxVal contains a space and an ampersand, which must be URL-encoded as + and %26 in the
        // print URL.
        host.call("platformPrintPuzzle",
                "{\"puzzleType\":\"Crossword\",\"set\":\"guardian-quick\",\"id\":\"q1\",\"answers\":1,\"boxVal\":\"A B&C\"}");
        // Printing uses its own web view, not the main one.
        WebViewState print = new WebViewState(host.activity.findViewById(uk.co.albeno.puzzles.R.id.print_web_view));
        assertEquals("file:///android_asset/guardian/crossword-print.html?theme=guardian&set=guardian-quick"
                + "&id=q1&answers=1&boxVal=A+B%26C", print.url);
        // The print page gets only the puzzle text, no play.
        assertEquals("window.rawc = 'Q1-TEXT';window.onReady();", print.script);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.equals("Event crossword_print id=q1 set=guardian-quick")));

        host.report();
        host.call("platformPrintPage");
        // The text returned by report names the print job sent to the print service.
        assertTrue(host.report().contains("print job: Puzzles Document"));
    }

    @Test
    public void shareOpensAChooserWithTheSubjectAndText() throws Exception {
        launchAccepted();
        host.call("platformShare", "Quick 1", "I solved it");
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Quick 1", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Quick 1", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I solved it", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void emailCarriesTheBodyWithDebugInfoAndAttachesTheLogThroughTheFileProvider() throws Exception {
        launchAccepted();
        // Passing false sends a SENDTO intent with no attachment. The body starts with the given
        // text and is followed by debug info that includes the uid.
        host.call("platformEmail", "help@puzzles.example", "Feedback", "Hello", false);
        Intent plain = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, plain.getAction());
        assertTrue(plain.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hello\nYour feedback:"));
        assertTrue(plain.getStringExtra(Intent.EXTRA_TEXT).contains("uid : " + PMUtils.getUid()));
        assertNull(plain.getParcelableExtra(Intent.EXTRA_STREAM));

        // Passing true sends a SEND intent carrying the log as a content URI.
        host.call("platformEmail", "help@puzzles.example", "Feedback", "Hello", true);
        Intent withLog = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, withLog.getAction());
        assertEquals("help@puzzles.example", withLog.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri log = withLog.getParcelableExtra(Intent.EXTRA_STREAM);
        // The first 37 characters are the provider authority and cache path. The file name
        // follows.
        assertEquals("content://uk.co.albeno.puzzles/cache/", log.toString().substring(0, 37));
        assertEquals("text/plain", withLog.getType());
        // Opening the URI through the content resolver shows that the provider serves the attached
        // file.
        try (InputStream in = host.app.getContentResolver().openInputStream(log)) {
            assertFalse("the mail app can read it", in == null);
        }
    }

    @Test
    public void toastShowsTheText() throws Exception {
        launchAccepted();
        host.call("platformToast", "Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    /** The last URL and script a web view was given. */
    private static final class WebViewState {
        final String url;
        final String script;

        WebViewState(android.webkit.WebView view) {
            url = shadowOf(view).getLastLoadedUrl();
            script = shadowOf(view).getLastEvaluatedJavascript();
        }
    }

    /** Signs in as the account server's sign-in would leave it: a token and the flag. */
    private static final class ReflectionSignIn {
        /**
         * Calls setUserAccessToken by reflection with a fixed token, then sets the flag. The gate
         * test expects both before it reaches the subscribe page.
         */
        static void signIn() {
            org.robolectric.util.ReflectionHelpers.callStaticMethod(GuardianAuth.class, "setUserAccessToken",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "token"));
            PMUtils.setSignedIn(true);
        }
    }
}
