/*
 * Tests the countdown engine without its screens. Tests call MyApplication's countdown methods,
 * move Robolectric's clock and deliver the alarms held by AlarmManager to AlarmReceiver by hand.
 * State lives in the static MyApplication.countdownState and in preferences; restart() relies on
 * preferences to rebuild a fresh MyApplication as a new process would. Local broadcasts a timer
 * screen would hear are collected in sent and read back by lastExtra, and notifications are read
 * from the NotificationManager shadow. Only the service tests let the main looper run while time
 * passes.
 */
package com.obneza.pomochallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The countdown engine: MyApplication as the manifest starts it, its alarms delivered to AlarmReceiver,
 *  CountdownService ticking under the main looper. */
@RunWith(RobolectricTestRunner.class)
public class CountdownTest {
    /**
     * Prefix of every broadcast action and class name this test matches.
     */
    private static final String PKG = "com.obneza.pomochallenge.";
    private MyApplication app;
    private final List<Intent> sent = new ArrayList<>();
    /**
     * Collects every local broadcast in sent, oldest first.
     */
    private final BroadcastReceiver screens = new BroadcastReceiver() { // what the timer screen hears
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // The four actions the timer screen listens for, each under the package prefix.
        for (String a : new String[] { "countdown-started", "countdown-complete", "countdown-aborted",
                "updated-pomodoros-today" }) filter.addAction(PKG + a);
        LocalBroadcastManager.getInstance(app).registerReceiver(screens, filter);
    }

    @After
    public void tearDown() {
        // Unregistered after each test so a later test's broadcasts never land in this list.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(screens);
    }

    // ---------------------------------------------------------------- the jobs of the issue

    @Test
    public void workSessionEndsByItsAlarmAndIsRecorded() {
        // Zero lengths keep the app's own 25/15/5-minute lengths.
        int project = currentProject(0, 0, 0, Project.STATUS_ONGOING);
        app.startCountdown(0);
        // Delivers the local broadcasts the start queued.
        flush();
        assertEquals(0, MyApplication.countdownState.type);
        assertEquals(0, lastExtra("countdown-started", "countdown-type"));
        // A work session counts toward today only once it completes.
        assertEquals(Integer.valueOf(0), app.getPomodorosToday());

        // the once-a-minute update alarm refreshes the ongoing notification and arms the next one
        ScheduledAlarm update = alarm(2);
        // Moves the clock exactly to the update alarm's trigger time.
        later(Duration.ofMillis(update.getTriggerAtMs() - SystemClock.elapsedRealtime()));
        deliver(update);
        String text = notificationText(MyApplication.NOTIFICATION_ID);
        // One minute after the start, 1500 − 60 s shows 24:00, followed by the project name, which
        // begins with "P".
        assertTrue(text, text.startsWith("24:00 – P"));
        // Handling the update alarm arms the next one.
        assertNotNull(alarm(2));

        fireEndAlarm(1500);
        // -1 means no countdown runs.
        assertEquals(-1, MyApplication.countdownState.type);
        assertEquals(0, lastExtra("countdown-complete", "countdown-type"));
        List<Pomodoro> stored = new PomodoroDatabase(app).getPomodoros();
        assertEquals(1, stored.size());
        assertEquals(0, stored.get(0).getType());
        assertEquals(Pomodoro.RESULT_COMPLETED, stored.get(0).getResultCode());
        assertEquals(1500, stored.get(0).getDuration());
        List<WorkUnit> units = new PomodoroDatabase(app).getAllWorkUnits();
        assertEquals(1, units.size());
        assertEquals(project, units.get(0).getProjectID());
        assertEquals(1500, units.get(0).getDuration());
        assertEquals(1500, app.findProjectById(project).getDuration());
        assertEquals(Integer.valueOf(1), app.getPomodorosToday());
        assertEquals(1, lastExtra("updated-pomodoros-today", "pomodoros-today"));
        // Today's work time grows by the session's 1500 s.
        assertEquals(1500, app.workSecondsToday);
        assertEquals("short", app.getPendingBreak());
        // deliver() removed the end alarm, and nothing armed a new one.
        assertNull(alarm(1));
    }

    @Test
    public void shortAndLongBreaksRunAfterWorkTheLongOneAfterTheSetInterval() {
        app.putIntPref("settings_longbreak_interval", 3, true); // as the settings screen stores it
        // With interval 3 the third completed session earns a long break; the fourth starts the
        // count again.
        String[] expected = { "short", "short", "long", "short" };
        for (int i = 0; i < expected.length; i++) {
            String pending = expected[i];
            app.startCountdown(0);
            fireEndAlarm(1500);
            assertEquals(pending, app.getPendingBreak());
            if (i == expected.length - 1) break; // the count starts again after the long break
            app.setPendingBreak("none"); // the break panel's choice, then the break starts
            // Type 1 is the long break (900 s), type 2 the short one (300 s).
            int type = pending.equals("long") ? 1 : 2;
            app.startCountdown(type);
            assertEquals(type, MyApplication.countdownState.type);
            fireEndAlarm(type == 1 ? 900 : 300);
            assertEquals(-1, MyApplication.countdownState.type);
            assertEquals(type, lastExtra("countdown-complete", "countdown-type"));
            assertEquals("none", app.getPendingBreak());
        }
        // Four work sessions, each with one work unit, since there was no project switch.
        assertEquals(Integer.valueOf(4), app.getPomodorosToday());
        assertEquals(4, new PomodoroDatabase(app).getAllWorkUnits().size());
    }

    @Test
    public void withUseServiceOnCountdownServiceEndsTheCountdownInItsTick() {
        app.putBooleanPref("settings_useservice", true, true); // as the settings screen stores it
        app.startCountdown(0);
        // With the service on, starting a countdown starts CountdownService instead of arming the
        // update alarm.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(CountdownService.class.getName(), started.getComponent().getClassName());
        assertNull(alarm(2)); // the service updates the notification instead of the update alarm
        // Builds the service from the very intent the app sent, then runs onCreate and
        // onStartCommand.
        ServiceController<CountdownService> service =
                Robolectric.buildService(CountdownService.class, started).create().startCommand(0, 1);
        idle(Duration.ofMillis(10500)); // ticks 0.1 s after the start, then every second
        // After 10.5 s about 1490 s are left, which is 24:50 on the notification.
        assertTrue(notificationText(MyApplication.NOTIFICATION_ID).startsWith("24:5"));
        idle(Duration.ofSeconds(1490)); // no alarm is delivered here: only the service's tick runs
        // 10.5 s + 1490 s passes the 1500 s end, so the tick alone completed the session.
        assertEquals(-1, MyApplication.countdownState.type);
        assertEquals(Pomodoro.RESULT_COMPLETED, new PomodoroDatabase(app).getPomodoros().get(0).getResultCode());
        assertEquals("short", app.getPendingBreak());
        idle(Duration.ofSeconds(2));
        // The next tick finds no countdown and stops the service.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    // ---------------------------------------------------------------- the rules they rest on

    @Test
    public void serviceStartedAgainTicksOnceAndADestroyedOneNotAtAll() {
        app.putBooleanPref("settings_useservice", true, true);
        app.startCountdown(0);
        ServiceController<CountdownService> service = Robolectric.buildService(CountdownService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle(Duration.ofMillis(1500));
        // A second start command must not add a second tick loop.
        service.startCommand(0, 2); // started again while it ticks
        // Counts the ticks queued on the main looper: exactly one.
        assertEquals(1, pendingTicks(service.get()));
        service.destroy(); // by the system, the countdown still running
        // Destroying the service removes its queued tick.
        assertEquals(0, pendingTicks(service.get()));
    }

    @Test
    public void longBreakIntervalCountsOnlyCompletedWorkAndSurvivesARestart() {
        // Interval 2: the second completed work session earns a long break.
        app.putIntPref("settings_longbreak_interval", 2, true);
        app.startCountdown(0);
        fireEndAlarm(1500);
        assertEquals("short", app.getPendingBreak());
        app.setPendingBreak("none");
        app.startCountdown(0);
        later(Duration.ofMinutes(5));
        app.abortCountdown(false); // a forfeited session does not count
        // The statics are reset, so the count of completed sessions must come from storage.
        restart();
        app.startCountdown(0);
        fireEndAlarm(1500);
        assertEquals("long", app.getPendingBreak());
        app.setPendingBreak("none");
        app.startCountdown(0);
        fireEndAlarm(1500);
        // After the long break the count starts over, so the next completion earns a short break.
        assertEquals("short", app.getPendingBreak()); // counting starts again after a long break
    }

    @Test
    public void switchingProjectDuringWorkSplitsItsTimeAndVoidingTheSessionTakesItBack() {
        int first = currentProject(0, 0, 0, Project.STATUS_ONGOING);
        app.startCountdown(0);
        // 600 s counted toward the first project.
        later(Duration.ofMinutes(10));
        int second = currentProject(0, 0, 0, Project.STATUS_ONGOING);
        app.startWorkUnit(); // what the timer screen does when the current project changes
        fireEndAlarm(1500);
        List<WorkUnit> units = new PomodoroDatabase(app).getAllWorkUnits();
        assertEquals(2, units.size());
        // 600 s before the switch and 900 s after make up the 1500 s session.
        assertEquals(600, app.findProjectById(first).getDuration());
        assertEquals(900, app.findProjectById(second).getDuration());
        // "void last" on the break panel
        new PomodoroDatabase(app).cancelLastPomodoro();
        // Both calls are needed: one takes back the pomodoro, the other the work units and project
        // time.
        app.discardPendingWorkUnits();
        assertEquals(0, new PomodoroDatabase(app).getAllWorkUnits().size());
        assertEquals(0, app.findProjectById(first).getDuration() + app.findProjectById(second).getDuration());
        // Today's count drops back to zero as well.
        assertEquals(Integer.valueOf(0), app.getPomodorosToday());
    }

    @Test
    public void aProjectsOwnLengthsApplyWhileItIsOngoing() {
        // Stored in minutes, as the settings screen stores them.
        app.putIntPref("settings_pomodoro_duration", 40, true);
        app.putIntPref("settings_shortbreak_duration", 2, true);
        app.putIntPref("settings_longbreak_duration", 10, true);
        // In the order work, long break, short break: 40, 10 and 2 minutes give 2400, 600 and 120
        // s.
        assertEquals("[2400, 600, 120]", durations());
        currentProject(30, 20, 3, Project.STATUS_ONGOING);
        // The project's 30/20/3 minutes win: 1800, 1200 and 180 s.
        assertEquals("[1800, 1200, 180]", durations());
        currentProject(30, 0, 0, Project.STATUS_ONGOING); // 0: the app's length
        // Only the non-zero work length replaces the app's; both breaks fall back to 600 and 120.
        assertEquals("[1800, 600, 120]", durations());
        currentProject(30, 20, 3, Project.STATUS_SUSPENDED);
        // A suspended project's lengths are ignored.
        assertEquals("[2400, 600, 120]", durations());
        currentProject(30, 20, 3, Project.STATUS_ONGOING);
        app.startCountdown(0);
        fireEndAlarm(1800); // the end alarm is armed at the project's length
        assertEquals(1800, new PomodoroDatabase(app).getPomodoros().get(0).getDuration());
    }

    @Test
    public void runningCountdownIsRestoredWhenTheProgramStartsAgain() {
        int project = currentProject(0, 0, 0, Project.STATUS_ONGOING);
        app.startCountdown(0);
        // The ID and the end trigger are kept to prove the restart restores the same countdown.
        String id = MyApplication.countdownState.ID;
        long end = alarm(1).getTriggerAtMs();
        later(Duration.ofMinutes(5));

        restart();
        assertEquals(0, MyApplication.countdownState.type);
        assertEquals(id, MyApplication.countdownState.ID);
        // 1500 − 300 s already run leaves 1200 s.
        assertEquals(1200, MyApplication.countdownState.getTimeLeft());
        assertEquals(project, MyApplication.countdownState.workUnits.get(0).getProjectID());
        // The end alarm is re-armed at the same trigger time.
        assertEquals(end, alarm(1).getTriggerAtMs());
        fireEndAlarm(1500);
        // The restored work unit is credited the full session to the same project.
        assertEquals(1500, new PomodoroDatabase(app).getAllWorkUnits().get(0).getDuration());
        assertEquals(project, new PomodoroDatabase(app).getAllWorkUnits().get(0).getProjectID());
        assertEquals("short", app.getPendingBreak());
    }

    @Test
    public void afterARebootBootReceiverStartsTheProgramWhichRearmsTheEndAndCompletesItLate() throws Exception {
        // Checks that the manifest routes BOOT_COMPLETED to BootReceiver.
        List<ResolveInfo> boot = app.getPackageManager().queryBroadcastReceivers(
                new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()), 0);
        assertEquals(BootReceiver.class.getName(), boot.get(0).activityInfo.name);
        app.startCountdown(0);
        // a reboot: alarms are gone, the elapsed-time clock restarted; saved stamps of a start 5 minutes ago
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // Clears every armed alarm, as a reboot does.
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) am.cancel(a.operation);
        // The saved countdown is a JSON string under the countdown_state preference.
        JSONObject saved = new JSONObject(app.getPrefs().getString("countdown_state", null));
        JSONArray unit = saved.getJSONArray("units").getJSONArray(0);
        unit.put(0, unit.getLong(0) - 300);
        // Moves the wall-clock start back 300 s to match, and changes the elapsed-clock fields so
        // they no longer line up with this run's clock.
        saved.put("started", saved.getLong("started") - 300).put("startedElapsed", 86400)
                .put("boot", saved.getLong("boot") - 86400000L);
        // commit() writes at once, so the restart reads the changed state.
        app.getPrefs().edit().putString("countdown_state", saved.toString()).commit();

        restart();
        assertEquals(0, MyApplication.countdownState.type);
        // A delta of 2 s allows for the time between saving and restoring.
        assertEquals(1200, MyApplication.countdownState.getTimeLeft(), 2); // rebased on the wall clock
        // The end alarm armed again by the restart.
        ScheduledAlarm end = alarm(1);
        later(Duration.ofMinutes(25)); // the phone slept through the end
        deliver(end);
        assertEquals(-1, MyApplication.countdownState.type);
        // Delivered after the end, so the completion is marked as late.
        assertTrue(MyApplication.lateFinish);
        // Credited the session's full 1500 s, not the time the phone slept.
        assertEquals(1500, new PomodoroDatabase(app).getAllWorkUnits().get(0).getDuration());
    }

    @Test
    public void whatAnAbortStores() {
        app.setPendingBreak("short");
        app.startCountdown(2);
        later(Duration.ofMinutes(2));
        app.abortCountdown(false); // a skipped break: nothing
        // Skipping a break leaves the pending break as it was.
        assertEquals("short", app.getPendingBreak());
        app.startCountdown(0);
        later(Duration.ofMinutes(12));
        app.abortCountdown(true); // before a restore or wipe of the data: nothing
        // With nothing running, abortCountdown returns false.
        assertFalse(app.abortCountdown(false)); // none runs
        assertEquals(0, new PomodoroDatabase(app).getPomodoros().size());
    }

    // ---------------------------------------------------------------- helpers

    /** A project with its own lengths (minutes, 0 = the app's) made the current one, as the project
     *  dialog does. */
    private int currentProject(int work, int longBreak, int shortBreak, int status) {
        // Seconds since the epoch; it also makes the "P" name differ from project to project.
        long now = System.currentTimeMillis() / 1000L;
        int id = (int) new PomodoroDatabase(app).addProject(
                new Project(-1, "P" + now, now, 0, status, 0, now, work, longBreak, shortBreak));
        // Reloaded so findProjectById and the countdown see the new project.
        app.reloadProjects();
        app.currentActiveProjectId = id;
        app.putIntPref("current_active_project", id, false);
        // Refreshed so the next countdown takes this project's lengths.
        app.refreshActiveProject();
        return id;
    }

    /** The lengths (s) a started work session, long break and short break get. */
    private String durations() {
        List<Integer> d = new ArrayList<>();
        for (int type = 0; type < 3; type++) {
            // Starts each type in turn and aborts it, keeping only the length it was given.
            app.startCountdown(type);
            d.add(MyApplication.countdownState.duration);
            app.abortCountdown(false);
        }
        return d.toString();
    }

    /** Ends the process (the statics start afresh) and starts a new MyApplication on the same storage. */
    private void restart() {
        // Resets the statics by hand, as a new process would start them.
        MyApplication.countdownState.type = -1;
        MyApplication.countdownState.duration = -1;
        MyApplication.countdownState.ID = "";
        MyApplication.countdownState.workUnits = new ArrayList<>();
        MyApplication.countdownCompleting = false;
        MyApplication fresh = new MyApplication();
        // Attaches the running app's base context, so the fresh instance shares its preferences
        // and database; attachBaseContext is protected, hence the reflection.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, fresh, "attachBaseContext",
                ClassParameter.from(Context.class, app.getBaseContext()));
        fresh.onCreate();
        // onCreate sets MyApplication.instance to the new object.
        assertSame(fresh, MyApplication.instance);
        app = fresh;
    }

    /** The armed alarm of the AlarmReceiver action, or null. */
    private ScheduledAlarm alarm(int action) {
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Matches on the perform_action extra: 1 is the end alarm, 2 the once-a-minute update
            // alarm.
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("perform_action", 0) == action) return a;
        }
        return null;
    }

    /** Lets the running countdown's time run out and delivers its end alarm, as AlarmManager does. */
    private void fireEndAlarm(int expectedDuration) {
        ScheduledAlarm end = alarm(1);
        CurrentCountdownState s = MyApplication.countdownState;
        assertEquals(expectedDuration, s.duration);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, end.getType());
        // Trigger in milliseconds = (elapsed start in seconds + duration) × 1000; for example a
        // start at 100 s with 1500 s gives 1 600 000 ms.
        assertEquals((s.time_started_elapsed_realtime + expectedDuration) * 1000L, end.getTriggerAtMs());
        // Stops 1 ms short of the trigger, where 1 s is still reported left.
        later(Duration.ofMillis(end.getTriggerAtMs() - 1 - SystemClock.elapsedRealtime()));
        assertEquals(1, s.getTimeLeft());
        later(Duration.ofMillis(1));
        // One more millisecond makes the time left reach exactly zero.
        assertEquals(0, s.getTimeLeft());
        deliver(end);
    }

    /** The alarm goes off: it leaves AlarmManager and its intent reaches, at once, the receiver the manifest
     *  declares for it. */
    private void deliver(ScheduledAlarm alarm) {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // Checks that the manifest, and not only this helper, routes the alarm's intent to
        // AlarmReceiver.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(AlarmReceiver.class.getName(), receivers.get(0).activityInfo.name);
        // A fired alarm leaves AlarmManager, so alarm() no longer finds it.
        app.getSystemService(AlarmManager.class).cancel(alarm.operation);
        new AlarmReceiver().onReceive(app, intent);
        // Runs what the receiver posted, including the broadcasts the assertions read.
        flush();
    }

    /** Time passes; nothing runs on the main looper meanwhile. Screens other tests in this JVM left open
     *  keep posting their timer ticks there, and their redraws would move the clock on by frames; so the
     *  looper runs only after the events tested (flush), and only the service's test lets time pass on it. */
    private static void later(Duration d) {
        ShadowSystemClock.advanceBy(d);
    }

    private static void flush() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** The service's ticks waiting on the main looper. */
    private static int pendingTicks(CountdownService service) {
        // The service's private tickRunnable field, the callback its ticks are posted with.
        Object tick = ReflectionHelpers.getField(service, "tickRunnable");
        int n = 0;
        // Walks the main MessageQueue's private linked list of messages and counts those carrying
        // that callback.
        Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        for (; m != null; m = ReflectionHelpers.getField(m, "next")) if (m.getCallback() == tick) n++;
        return n;
    }

    private int lastExtra(String action, String extra) {
        // Searches newest first; -2 marks a broadcast that lacked the extra.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().equals(PKG + action)) return sent.get(i).getIntExtra(extra, -2);
        }
        throw new AssertionError("no broadcast " + action);
    }

    private boolean hasBroadcast(String action) {
        for (Intent i : sent) if (i.getAction().equals(PKG + action)) return true;
        return false;
    }

    private String notificationText(int id) {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        // The notification's body text, read from its extras.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
