/*
 * Tests launch routing, database setup and replacement, link launches through the access gate,
 * back navigation, external links and the daily notification alarm. Each test launches through the
 * base class and then inspects the page, the last script, started activities, or the shadow
 * AlarmManager and NotificationManager. getNextScheduledAlarm removes the alarm it returns. Tests
 * use this to empty the queue before checking with peekNextScheduledAlarm whether another alarm
 * was set.
 */
package com.brilaria.puzzleme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 (Launch), 23 (Navigation) and 24 (Daily notification). */
public class LaunchTest extends AppTest {

    private AlarmManager alarmManager() {
        return (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void launchShowsTermsUntilAcceptedThenHomeAndSetsTheAlarmOnce() throws Exception {
        launch();
        assertEquals("file:///android_asset/guardian/privacy-tos.html", page());
        // Even the terms page is finished with an onReady call.
        assertTrue(script().endsWith("window.onReady();"));
        assertNotNull(DBUtil.getPuzzlesDatabase());
        assertNotNull(DBUtil.getPlaysDatabase());
        // The first launch schedules exactly one alarm.
        assertEquals(1, shadowOf(alarmManager()).getScheduledAlarms().size());

        host.call("platformAcceptPrivacyTOS", "{\"gameplay-data\":true,\"ga\":true}");
        // Takes that alarm off the shadow queue, so any alarm set by the second launch would show
        // up below.
        shadowOf(alarmManager()).getNextScheduledAlarm();
        // The second launch is a new activity in the same test, and the statics are not reset, so
        // the accepted terms persist and home is shown.
        launch();
        assertTrue(page().startsWith("file:///android_asset/guardian/home.html?uid=" + PMUtils.getUid()));
        assertTrue(script().contains("window.tosAccepted = true;"));
        // The queue stays empty, so the second launch did not set the alarm again.
        assertNull("the alarm is set once", shadowOf(alarmManager()).peekNextScheduledAlarm());
    }

    @Test
    public void anOutdatedPuzzlesDatabaseIsReplacedByTheBundledOne() throws Exception {
        // Puts a database with one puzzle row where the app keeps its puzzles database, before any
        // launch. The launch must replace it with the bundled copy, whose puzzles table is empty.
        File stale = new File(RuntimeEnvironment.getApplication().getFilesDir(), "PuzzleMe/puzzleme-puzzles.db");
        stale.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(stale, null);
        old.execSQL("CREATE TABLE puzzles (id TEXT)");
        old.execSQL("INSERT INTO puzzles VALUES ('old')");
        old.close();

        launch();
        assertEquals("the bundled database has no puzzles", 0,
                DatabaseUtils.queryNumEntries(DBUtil.getPuzzlesDatabase(), "puzzles"));
    }

    @Test
    public void launchFromALinkOpensThePuzzleThroughTheGate() throws Exception {
        launchAccepted();
        // A link launch with no extras. The set, id and puzzleType come from the URL query, and
        // the page opens with embed=1.
        host = Host.launch(java.util.Map.of(), "https://puzzles.example/open?set=guardian-quick&id=q1&puzzleType=crossword");
        assertEquals("file:///android_asset/guardian/crossword.html?id=q1&set=guardian-quick&uid="
                + PMUtils.getUid() + "&embed=1", page());

        // A trial start of zero puts the trial far in the past, so the same puzzle now leads to
        // sign-in with the subscribe flag.
        PMUtils.setTrialPeriodStartMillis(0);
        launch("set", "guardian-quick", "id", "q1", "puzzleType", "crossword");
        assertEquals("file:///android_asset/guardian/sign-in.html?gotoSubscribe=1", page());
    }

    @Test
    public void backSkipsAccountPagesToHomeAndClosesTheAppOnHome() throws Exception {
        launchAccepted();
        host.call("platformShowSubscribe");
        assertEquals("file:///android_asset/guardian/sign-in.html?gotoSubscribe=1", page());
        host.call("platformLoadSearch");
        // Going back from search skips the sign-in page visited before it and lands on home.
        host.call("platformGoBack");
        assertTrue("back over sign-in goes home", page().startsWith("file:///android_asset/guardian/home.html"));

        host.call("platformLoadSearch");
        // The back key on a page other than home asks the page script to handle it; the page then
        // calls platformGoBack.
        host.run("back", new org.json.JSONArray());
        assertEquals("triggerBackOrCloseClick();", script());
        host.call("platformGoBack");
        assertTrue(page().startsWith("file:///android_asset/guardian/home.html"));
        assertFalse(host.activity.isFinishing());

        // On home, back finishes the activity.
        host.run("back", new org.json.JSONArray());
        assertTrue("back on home closes the app", host.activity.isFinishing());
    }

    @Test
    public void aWebLinkOpensOutsideTheApp() throws Exception {
        launchAccepted();
        host.report();
        host.run("link", new org.json.JSONArray().put("https://www.example.com/help"));
        // The link is handed to the system as a VIEW intent instead of being loaded in the web
        // view.
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.example.com/help", intent.getDataString());
    }

    @Test
    public void theAlarmPostsTheDailyNotificationAndBootSetsTheAlarmAgain() throws Exception {
        launchAccepted();
        // Firing the alarm posts notification 0, whose tap intent opens PMActivity.
        host.run("alarm", new org.json.JSONArray());
        NotificationManager notificationManager =
                (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getNotification(0);
        assertEquals("Today's puzzles are now available.",
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(PMActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Empties the queue, so the alarm set by the boot event is the one found.
        shadowOf(alarmManager()).getNextScheduledAlarm();
        host.run("boot", new org.json.JSONArray());
        assertNotNull(shadowOf(alarmManager()).peekNextScheduledAlarm());
    }
}
