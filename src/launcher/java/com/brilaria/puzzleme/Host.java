/*
 * Runs the app under Robolectric from the launcher's side. launch builds SplashScreen from the
 * start words, advances the main looper 200 ms, builds the PMActivity that SplashScreen started,
 * then settles. Each run call passes on one host event or a reflective bridge call and then
 * settles, so the main looper and the app's "Thread-" threads are idle before report reads
 * anything. report drains the static HostWebView.events and Robolectric's started-activity queues.
 * It uses the reported identity set and toastsReported so each dialog, notification, alarm,
 * finished activity and toast count is printed once. The "launch" event swaps in a new Host's
 * controller and activity but keeps this Host's report state.
 */
package com.brilaria.puzzleme;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.print.IPrintManager;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import uk.co.albeno.puzzles.R;

/**
 * Plays the phone's part around the app under Robolectric: launches SplashScreen as a launcher
 * would, lets the main thread and the app's own threads run, passes on host events (back key,
 * pause, resume, pull to refresh, activity results, the date dialog, links, the alarm, boot, the
 * app opened again) and bridge calls, serves print jobs as the print service, and reports what the
 * app did since the last report.
 */
public class Host {
    /**
     * Replaced by the "launch" event; tests read activity directly, for example to take its
     * started-for-result intents.
     */
    public ActivityController<PMActivity> controller;
    public PMActivity activity;
    public final Application app = RuntimeEnvironment.getApplication();

    /**
     * Objects already printed by report, compared by identity, so two distinct objects that are
     * equal are each printed once.
     */
    private final Set<Object> reported = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Toast count at the last report; when several toasts appear between reports, only the latest
     * one's text is printed.
     */
    private int toastsReported = 0;

    /** Launches with the start command's words: key=value launch extras, or link=URL for link data. */
    public static Host launch(String... words) {
        // Keeps the words' order; a repeated key keeps its last value.
        Map<String, String> extras = new LinkedHashMap<>();
        String link = null;
        for (String word : words) {
            int eq = word.indexOf('=');
            if (word.startsWith("link=")) {
                link = word.substring(5);
            } else if (eq > 0) {
                extras.put(word.substring(0, eq), word.substring(eq + 1));
            }
        }
        return launch(extras, link);
    }

    /**
     * Starts SplashScreen with these extras (and link data when link is not null), waits its 200 ms
     * and starts the PMActivity it asks for.
     */
    public static Host launch(Map<String, String> extras, String link) {
        Host host = new Host();
        // Declares printing present and registers a print binder service; its proxy returns null
        // from every method and records only print calls, as "print job: " plus the first
        // argument.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
        ShadowServiceManager.addBinderService(Context.PRINT_SERVICE, IPrintManager.class,
                (IPrintManager) Proxy.newProxyInstance(IPrintManager.class.getClassLoader(),
                        new Class<?>[] {IPrintManager.class}, (proxy, method, args) -> {
                            if (method.getName().equals("print")) {
                                HostWebView.events.add("print job: " + args[0]);
                            }
                            return null;
                        }));
        // With a link, a VIEW intent carrying it as data; without one, MAIN.
        Intent launchIntent = new Intent(link == null ? Intent.ACTION_MAIN : Intent.ACTION_VIEW);
        if (link != null) {
            launchIntent.setData(Uri.parse(link));
        }
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            launchIntent.putExtra(extra.getKey(), extra.getValue());
        }
        // setup takes SplashScreen through create, start and resume; idleFor then runs main-thread
        // work due within the next 200 ms, after which the activity it started is taken from the
        // application's queue.
        Robolectric.buildActivity(SplashScreen.class, launchIntent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent started = shadowOf(host.app).getNextStartedActivity();
        host.controller = Robolectric.buildActivity(PMActivity.class, started).setup();
        host.activity = host.controller.get();
        // As on a phone, the activity's own context is its base context's outer context.
        ReflectionHelpers.callInstanceMethod(host.activity.getBaseContext(), "setOuterContext",
                ReflectionHelpers.ClassParameter.from(Context.class, host.activity));
        // Lets threads started during setup finish, and their posted work run, before the first
        // report.
        host.settle();
        return host;
    }

    /**
     * Runs the main thread's due work and waits for the app's own threads ("Thread-N"), until
     * both are done.
     */
    public void settle() {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // Deadline measured on SystemClock's uptime.
        long deadline = SystemClock.uptimeMillis() + 20000;
        // Looked for twice: a thread that starts another and ends between a look's list of threads
        // and its check of them is caught by the second look, which lists the new one.
        do {
            // Each round runs due main-thread work; the loop goes on while a "Thread-" thread is
            // alive and the deadline has not passed, sleeping 10 ms per round.
            mainLooper.idle();
        } while ((appThreadsRunning() || appThreadsRunning()) && SystemClock.uptimeMillis() < deadline && pause());
        // One more idle runs work that a thread posted just before it ended, such as the handler
        // calls GuardianAuth posts to the main looper.
        mainLooper.idle();
    }

    private static boolean appThreadsRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // "Thread-" followed by a number is the default name Java gives an unnamed thread,
            // such as the ones GuardianAuth starts.
            if (thread.isAlive() && thread.getName().startsWith("Thread-")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always true, so it can close the loop condition and sleep only when the other checks already
     * passed.
     */
    private static boolean pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching cleared.
            Thread.currentThread().interrupt();
        }
        return true;
    }

    /** The object PMActivity registers as "JSInterface" in its web view. */
    public Object bridge() {
        return shadowOf(activity.webView).getJavascriptInterface("JSInterface");
    }

    /** Calls a bridge method as a page's script would, by name with its arguments. */
    public void call(String method, Object... args) throws Exception {
        // Wraps the varargs as a JSON array, e.g. call("platformSignUp", json, false) gives [json,
        // false].
        run(method, new JSONArray(args));
    }

    /**
     * Runs one line's worth: a bridge method or a host event by name, with a JSON array of its
     * arguments.
     */
    public void run(String name, JSONArray args) throws Exception {
        // Host event names are matched first, so a bridge method with the same name cannot be
        // reached through run.
        switch (name) {
            case "back":
                activity.onBackPressed();
                break;
            case "pause":
                controller.pause();
                break;
            case "resume":
                controller.resume();
                break;
            case "refresh":
                pullToRefresh();
                break;
            case "result":
                // Arguments: request code, result code, and an extras object or JSON null.
                activityResult(args.getInt(0), args.getInt(1), args.isNull(2) ? null : args.getJSONObject(2));
                break;
            case "date":
                pickMonth(args.getInt(0), args.getInt(1));
                break;
            case "link":
                // Acts on the web view that loaded most recently; it must have loaded at least
                // once, else get(-1) throws and Launcher prints it as an error.
                WebView view = HostWebView.loaded.get(HostWebView.loaded.size() - 1);
                // Only a link that the web view client does not take over is loaded, and
                // HostWebView records that load.
                if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, args.getString(0))) {
                    view.loadUrl(args.getString(0));
                }
                break;
            case "alarm":
                // Fires the earliest scheduled alarm's PendingIntent; with no alarm scheduled,
                // nextAlarm is null and this throws.
                nextAlarm().operation.send();
                break;
            case "launch":
                // The app opened again while installed: the open activity goes to the background.
                if (activity.isResumed() && !activity.isFinishing()) {
                    controller.pause().stop();
                }
                String[] words = new String[args.length()];
                for (int i = 0; i < words.length; i++) {
                    words[i] = args.getString(i);
                }
                // The new Host registers the print service again; only its controller and activity
                // are kept, and report state stays with this Host.
                Host next = launch(words);
                controller = next.controller;
                activity = next.activity;
                break;
            case "boot":
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                break;
            default:
                callBridge(name, args);
        }
        // Settling after every event lets the report that follows see its full effect.
        settle();
    }

    private void callBridge(String name, JSONArray args) throws Exception {
        Object bridge = bridge();
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)
                    && method.getParameterCount() == args.length()) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    if (args.isNull(i)) {
                        values[i] = null;
                    } else if (types[i] == boolean.class) {
                        values[i] = args.getBoolean(i);
                    } else {
                        values[i] = args.getString(i);
                    }
                }
                method.invoke(bridge, values);
                return;
            }
        }
        throw new IllegalArgumentException("No bridge call or host event " + name + " taking "
                + args.length() + " arguments");
    }

    private void pullToRefresh() {
        // Sends only a press at (100, 10) and a release at (100, 600) 300 ms later; no move events
        // come between them.
        android.view.View swipeRefresh = activity.findViewById(R.id.swipe_refresh);
        long now = SystemClock.uptimeMillis();
        swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 100, 600, 0));
    }

    private void activityResult(int requestCode, int resultCode, JSONObject extras) throws Exception {
        Intent data = null;
        // JSON null gives a result with no data intent; otherwise each key becomes a string extra.
        if (extras != null) {
            data = new Intent();
            for (java.util.Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.putExtra(key, extras.getString(key));
            }
        }
        activity.onActivityResult(requestCode, resultCode, data);
    }

    private void pickMonth(int year, int month) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The day is always 1; the month is passed to DatePickerDialog as given. The latest dialog
        // must be a DatePickerDialog, or the cast throws.
        dialog.updateDate(year, month, 1);
        // Clicking the positive button delivers the date to the dialog's listener.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Peeks without removing, so the same alarm comes back until it is cancelled or replaced;
        // report prints it once through reported.
        return shadowOf(alarmManager).peekNextScheduledAlarm();
    }

    /** What the app did since the last report: pages, scripts, activities, toasts, dialogs, notifications, alarms. */
    public List<String> report() {
        // events is static and shared by every Host, so it is copied and then cleared.
        List<String> lines = new ArrayList<>(HostWebView.events);
        HostWebView.events.clear();

        List<ShadowActivity.IntentForResult> forResults = new ArrayList<>();
        ShadowActivity.IntentForResult forResult;
        // The for-result entries are drained before the started activities so each started intent
        // can be matched against them.
        while (activity != null && (forResult = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            forResults.add(forResult);
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            String line = "activity: " + describe(intent);
            for (ShadowActivity.IntentForResult started : forResults) {
                // filterEquals ignores extras, so each matching for-result entry with a request
                // code of 0 or more appends its own suffix.
                if (started.requestCode >= 0 && started.intent.filterEquals(intent)) {
                    line += " for result, request code " + started.requestCode;
                }
            }
            lines.add(line);
        }
        if (ShadowToast.shownToastCount() > toastsReported) {
            toastsReported = ShadowToast.shownToastCount();
            lines.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog, and only while it shows: a dialog shown and dismissed between
        // reports is never printed.
        if (dialog != null && dialog.isShowing() && reported.add(dialog)) {
            lines.add("dialog: " + dialog.getClass().getSimpleName());
        }
        NotificationManager notificationManager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            if (reported.add(notification)) {
                lines.add("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " opens " + describe(shadowOf(notification.contentIntent).getSavedIntent()));
            }
        }
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        // Only the earliest alarm is printed, once per alarm object.
        if (alarm != null && reported.add(alarm)) {
            lines.add("alarm: at " + alarm.getTriggerAtMs() + " every " + alarm.getIntervalMs() + " ms sends "
                    + describe(shadowOf(alarm.operation).getSavedIntent()));
        }
        if (activity != null && activity.isFinishing() && reported.add(activity)) {
            lines.add("finished: " + activity.getClass().getSimpleName());
        }
        return lines;
    }

    /** An intent's action, component, data, type, flags and extras, with nested intents. */
    public static String describe(Intent intent) {
        // A missing action prints as "null".
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getComponent() != null) {
            text.append(" component=").append(intent.getComponent().getClassName());
        }
        if (intent.getPackage() != null) {
            text.append(" package=").append(intent.getPackage());
        }
        if (intent.getData() != null) {
            text.append(" data=").append(intent.getData());
        }
        if (intent.getType() != null) {
            text.append(" type=").append(intent.getType());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            text.append(" extras={");
            // Sorted keys keep the output in the same order from run to run.
            for (String key : new java.util.TreeSet<>(extras.keySet())) {
                Object value = extras.get(key);
                // Nested intents are described recursively inside brackets, and arrays are printed
                // element by element.
                if (value instanceof Intent) {
                    value = "[" + describe((Intent) value) + "]";
                } else if (value instanceof Object[]) {
                    value = java.util.Arrays.toString((Object[]) value);
                }
                text.append(' ').append(key).append('=').append(value);
            }
            text.append(" }");
        }
        return text.toString();
    }
}
