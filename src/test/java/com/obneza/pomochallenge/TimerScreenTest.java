/*
 * Drives the Pomodoro timer activity under Robolectric by entering it from the real home screen
 * and tapping its views, then checks the views, MyApplication's static state and the database.
 * Every test opens the screen through open(), which keeps the controllers in fields so that
 * tearDown can destroy them and reset the static flags the next test would otherwise inherit. Time
 * moves in two ways: pass() advances the paused main looper's fake clock, which SystemClock
 * follows, and settle() sleeps briefly in wall time so the screen's timer threads can post ticks,
 * which idleMainLooper then runs. Pro mode is reached only by giving the billing stub a test
 * purchase and calling restart().
 */
package com.obneza.pomochallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;

/** The timer screen, opened from the home screen's big button and used as a user taps it. */
@RunWith(RobolectricTestRunner.class)
public class TimerScreenTest {
    /**
     * open() fills these fields and close() tears them down; screen is the timer activity that the
     * view and text helpers look ids up in, so those helpers only work after open().
     */
    private ActivityController<MainActivity> home;
    private ActivityController<PomodorosActivity> timer;
    private PomodorosActivity screen;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the project list loads at once
    }

    @After
    public void tearDown() {
        close();
        // These are static and outlive the activities, so without this reset one test's purchase,
        // pro mode or project-list flag would carry into the next test.
        BillingClient.setTestPurchase(null);
        MyApplication.proUnlocked = false;
        PomodorosActivity.projectsFirstLoad = true;
    }

    // ------------------------------------------------------------------ helpers

    /** Leaves both screens (their timers stop). */
    private void close() {
        // The timer screen goes before home, and each passes through pause and stop before
        // destroy, winding down the top activity first.
        if (timer != null) timer.pause().stop().destroy();
        if (home != null) home.pause().stop().destroy();
        // Setting these to null makes a second call do nothing, as happens when a test calls
        // close() itself and tearDown calls it again.
        timer = null;
        home = null;
    }

    /** Taps the home screen's big button and opens the screen it starts; accepts the consent panel if asked. */
    private PomodorosActivity open(boolean acceptPrivacy) {
        // setup() takes the activity through create, start and resume, so the button is live when
        // it is clicked.
        home = Robolectric.buildActivity(MainActivity.class).setup();
        home.get().findViewById(R.id.button_pomodoros).performClick();
        // Robolectric does not launch the next activity and only records the intent, so the intent
        // is checked for the timer class and then built by hand with that same intent.
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(PomodorosActivity.class.getName(), intent.getComponent().getClassName());
        timer = Robolectric.buildActivity(PomodorosActivity.class, intent).setup();
        screen = timer.get();
        // Posted work runs before the consent panel's visibility is read.
        settle();
        // Once consent has been stored the panel stays hidden, so later opens click nothing.
        if (acceptPrivacy && visible(R.id.privacyViewGroup)) {
            screen.findViewById(R.id.btnAcceptPrivacy).performClick();
        }
        return screen;
    }

    /** Lets the screen's timer threads (real time) post their ticks and runs them; the clock stands still. */
    private static void settle() {
        settle(3);
    }

    /**
     * Each round sleeps 90 ms of wall time and then runs whatever the main looper has due;
     * settle(6) gives about 540 ms for slower posts.
     */
    private static void settle(int rounds) {
        for (int i = 0; i < rounds; i++) {
            try {
                Thread.sleep(90);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Lets time pass on the countdown's clock (SystemClock), then lets the screen tick. */
    private static void pass(int seconds) {
        // idleFor moves the paused looper's fake clock and runs tasks as they fall due; in
        // completeWork, pass(1501) lands one second after a 25-minute session ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    private static void touch(View v) {
        // A down and an up 40 ms apart at (1, 1) inside the view, stamped with the fake uptime, so
        // touch listeners see a short tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The time left the screen shows (mm:ss), in seconds. */
    private int shownSeconds() {
        // Minutes come before the colon and seconds after it: "24:59" gives 24 * 60 + 59 = 1499.
        String[] mmss = text(R.id.tvTimer).split(":");
        return Integer.parseInt(mmss[0]) * 60 + Integer.parseInt(mmss[1]);
    }

    private static MyApplication app() {
        return MyApplication.instance;
    }

    private static PomodoroDatabase db() {
        return new PomodoroDatabase(RuntimeEnvironment.getApplication());
    }

    /** The program starts again: MyApplication's onCreate reads everything back from storage. */
    private static void restart() {
        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
    }

    private static int addProject(String name) {
        // Times are Unix seconds; the returned row id is cast to int because the tests compare it
        // with int preferences and work-unit project ids.
        long now = System.currentTimeMillis() / 1000L;
        return (int) db().addProject(new Project(-1, name, now, 0, Project.STATUS_ONGOING, 0, now, 0, 0, 0));
    }

    private static ArrayList<Pomodoro> work() {
        ArrayList<Pomodoro> list = new ArrayList<>();
        // Type 0 is work, the same code countdownState.type holds while working; leaving out break
        // rows keeps counts and get(0) about work sessions only.
        for (Pomodoro p : db().getPomodoros()) if (p.getType() == 0) list.add(p);
        return list;
    }

    /** Starts work and lets its whole time run out. */
    private void completeWork() {
        click(R.id.btnStartPomodoro);
        // One second past 25 minutes, the work length the first test shows, so time-up has surely
        // fired.
        pass(25 * 60 + 1);
    }

    private RecyclerView openPicker() {
        click(R.id.currentProjectButton);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        RecyclerView list = picker.findViewById(R.id.rvProjectsListing);
        // Dialog contents get no layout pass here, so the list is measured and laid out by hand at
        // 1000 x 3000 px; only then does the RecyclerView create the child rows the tests read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    // ------------------------------------------------------------------ the jobs of the issue

    @Test
    public void workSessionStartsAndItsTimeRuns() {
        open(true);
        assertTrue(visible(R.id.timerStopped));
        click(R.id.btnStartPomodoro);
        int first = shownSeconds();
        assertTrue(first + " shown", first >= 25 * 60 - 1 && first <= 25 * 60); // whole seconds of the elapsed clock
        assertTrue(visible(R.id.timerRunning));
        assertEquals(screen.getString(R.string.working), text(R.id.activityTitle));
        // 90 s of fake time should lower the display by 90, within 1 for the whole-second rounding
        // noted above.
        pass(90);
        assertEquals(first - 90, shownSeconds(), 1);
        assertEquals(0, MyApplication.countdownState.type);
    }

    @Test
    public void timeUpShowsBreakChoiceThenShortBreakThenNoBreak() {
        open(true);
        completeWork();
        // Time-up offers a break instead of starting one, and the completed session is already
        // stored.
        assertTrue(visible(R.id.breakChoiceViewGroup));
        assertTrue(text(R.id.tvBreakText).contains("5"));
        assertEquals(1, work().size());
        assertEquals(Pomodoro.RESULT_COMPLETED, work().get(0).getResultCode());

        click(R.id.btnTakeBreak);
        assertFalse(visible(R.id.breakChoiceViewGroup));
        // Type 2 is the short break: 5 minutes are shown, then the type becomes -1 (stopped) once
        // the break runs out, with no new offer.
        assertEquals(2, MyApplication.countdownState.type);
        assertEquals(5 * 60, shownSeconds(), 1);
        assertEquals(screen.getString(R.string.on_a_break), text(R.id.activityTitle));
        pass(5 * 60 + 1);
        assertEquals(-1, MyApplication.countdownState.type);
        assertFalse(visible(R.id.breakChoiceViewGroup));

        // After a second session, declining the break leaves nothing pending and today's count at
        // 2.
        completeWork();
        assertTrue(visible(R.id.breakChoiceViewGroup));
        click(R.id.btnNoBreak);
        assertFalse(visible(R.id.breakChoiceViewGroup));
        assertEquals(-1, MyApplication.countdownState.type);
        assertEquals("none", app().getPendingBreak());
        assertEquals("2", text(R.id.tvPomodorosToday));
    }

    @Test
    public void secondSessionForfeitedAfterConfirming() {
        open(true);
        completeWork();
        click(R.id.btnNoBreak);
        click(R.id.btnStartPomodoro);
        // Three minutes in, unlike the 40-second case further down, forfeiting asks first, and the
        // aborted row keeps 180 s.
        pass(3 * 60);
        touch(screen.findViewById(R.id.btnForfeit));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.btnConfirmForfeit).performClick();
        settle();
        assertFalse(confirm.isShowing());
        assertEquals(-1, MyApplication.countdownState.type);
        assertEquals(screen.getString(R.string.pomodoro_canceled), text(R.id.tvTimerMessage));
        assertEquals(2, work().size());
        Pomodoro forfeited = work().get(1);
        assertEquals(Pomodoro.RESULT_ABORTED, forfeited.getResultCode());
        assertEquals(180, forfeited.getDuration(), 1);
        assertTrue(visible(R.id.timerStopped));
    }

    @Test
    public void lastSessionVoidedWithTwoTaps() {
        open(true);
        completeWork();
        assertEquals("1", text(R.id.tvPomodorosToday));
        // The first tap only turns the button into a confirmation and leaves the offer open; the
        // second voids the session, so today's count drops from 1 to 0.
        click(R.id.btnVoidLast);
        assertEquals(screen.getString(R.string.are_you_sure), text(R.id.btnVoidLast));
        assertTrue(visible(R.id.breakChoiceViewGroup));
        click(R.id.btnVoidLast);
        assertFalse(visible(R.id.breakChoiceViewGroup));
        assertEquals(Pomodoro.RESULT_VOIDED, work().get(0).getResultCode());
        assertEquals("0", text(R.id.tvPomodorosToday));
        assertEquals("none", app().getPendingBreak());
    }

    @Test
    public void anotherProjectPickedInThePicker() {
        addProject("Thesis");
        int garden = addProject("Garden");
        // Rows added straight to the database are only seen by MyApplication after
        // reloadProjects().
        app().reloadProjects();
        open(true);
        RecyclerView list = openPicker();
        View row = null;
        // Rows are found by name, so the list order is not assumed.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.projectName);
            if (name.getText().toString().equals("Garden")) row = list.getChildAt(i).findViewById(R.id.projectRow);
        }
        assertNotNull(row);
        row.performClick();
        settle();
        assertEquals("Garden", text(R.id.tvCurrentProjectName));
        // The choice is stored in the current_active_project preference and carried into the next
        // work unit's project id.
        assertEquals(garden, app().getPrefs().getInt("current_active_project", 0));
        click(R.id.btnStartPomodoro);
        assertEquals(garden, MyApplication.countdownState.workUnits.get(0).getProjectID());
    }

    @Test
    public void withNoProjectThePickerAsksForAName() {
        open(true);
        // With no project, the name shows the add prompt in angle brackets, and tapping opens a
        // naming dialog rather than the picker.
        assertEquals("<" + screen.getString(R.string.tap_to_add_a_project) + ">", text(R.id.tvCurrentProjectName));
        click(R.id.currentProjectButton);
        Dialog naming = ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(R.id.etProjectName)).setText("Novel");
        naming.findViewById(R.id.btnSaveProjectName).performClick();
        settle();
        assertFalse(naming.isShowing());
        assertEquals("Novel", text(R.id.tvCurrentProjectName));
        assertEquals(1, db().getProjects().size());
    }

    @Test
    public void dayNoteWrittenAndStored() {
        open(true);
        touch(screen.findViewById(R.id.btnNotes));
        Dialog note = ShadowDialog.getLatestDialog();
        assertTrue(note.isShowing());
        ((EditText) note.findViewById(R.id.etNote)).setText("Wrote chapter two");
        note.findViewById(R.id.btnSaveNote).performClick();
        settle();
        // Notes are keyed by MyApplication's day format applied to the current time.
        String today = MyApplication.dayKeyFormat.format(System.currentTimeMillis());
        Note stored = db().getNote(today);
        assertNotNull(stored);
        assertEquals("Wrote chapter two", stored.getNoteText());
        assertFalse(note.isShowing());
    }

    @Test
    public void privacyChoicesAcceptedChangedAndKeptAfterRestart() {
        // open(false) leaves the consent panel up for the test to handle.
        open(false);
        assertTrue(visible(R.id.privacyViewGroup));
        click(R.id.btnAcceptPrivacy);
        assertFalse(visible(R.id.privacyViewGroup));
        assertTrue(MyApplication.allowedAnalytics);
        assertTrue(MyApplication.personalizedAds);
        close();

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Resetting in settings makes the next visit show the panel again.
        settings.get().findViewById(R.id.button_reset_privacy_settings).performClick();
        settings.pause().stop().destroy();
        open(false);
        assertTrue(visible(R.id.privacyViewGroup));
        // Customizing, then random ads, then disabled analytics closes the panel with both choices
        // off.
        click(R.id.button_customize_privacy);
        click(R.id.button_random_ads);
        click(R.id.button_disable_analytics);
        assertFalse(visible(R.id.privacyViewGroup));

        // The statics are set to the opposite values before restart, so the checks show the
        // choices come back from storage; 3 is the stored agreement value the test expects.
        MyApplication.agreedPrivacy = 0;
        MyApplication.allowedAnalytics = true;
        MyApplication.personalizedAds = true;
        restart();
        assertEquals(3, MyApplication.agreedPrivacy);
        assertFalse(MyApplication.allowedAnalytics);
        assertFalse(MyApplication.personalizedAds);
        assertFalse(MyApplication.privacyNoticePending);
    }

    @Test
    public void oledScreenModeOnAndBack() {
        open(true); // consent first; the screen offers the screen modes on the next visit
        close();
        // Consent is already stored, so the dialog showing now is the screen-mode offer.
        open(false);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertNotNull(offer);
        assertTrue(offer.isShowing());
        offer.findViewById(R.id.btnScreenQuestionOLED).performClick();
        settle();
        assertFalse(offer.isShowing());
        // Choosing OLED is expected to set screenMode to 101, turn oledMode on and show the OLED
        // buttons.
        assertEquals(101, MyApplication.screenMode);
        assertTrue(MyApplication.oledMode);
        assertTrue(visible(R.id.oledButtonsContainer));
        // With work running, turning OLED off shows the button to turn it back on and hides the
        // full-screen cover; tapping the cover later hides it and brings back the bar, while the
        // preference stays on.
        click(R.id.btnStartPomodoro);
        click(R.id.btnOledOff);
        assertFalse(MyApplication.oledMode);
        assertTrue(visible(R.id.btnOled));
        assertFalse(visible(R.id.fullScreenContainer));
        click(R.id.btnOled);
        assertTrue(MyApplication.oledMode);
        assertTrue(visible(R.id.fullScreenContainer));
        click(R.id.fullScreenContainer);
        assertFalse(visible(R.id.fullScreenContainer));
        assertTrue(visible(R.id.activityBar));
        assertTrue(app().getPrefs().getBoolean("settings_enableoledmode", false));
    }

    // ------------------------------------------------------------------ the rules they rest on

    @Test
    public void overtimeButtonShowsOnlyWhileATapCanStillExtend() {
        // Stored as an int, as the settings spinner stores it; each tap adds 15 minutes.
        app().putIntPref("settings_overtime_step", 15, true); // as the settings' spinner stores it
        open(true);
        click(R.id.btnStartPomodoro);
        // A longer wait than settle(), so the overtime button has appeared.
        settle(6);
        assertTrue(visible(R.id.btnOvertime_container));
        touch(screen.findViewById(R.id.btnOvertime));
        // 25 + 15 = 40 minutes.
        assertEquals(40 * 60, MyApplication.countdownState.duration);
        assertEquals(40 * 60, shownSeconds(), 1);
        // Of these ten taps nine extend, giving 40 + 9 * 15 = 175 minutes (10500 s); the tenth is
        // refused because 190 minutes would pass 3 hours.
        for (int i = 0; i < 10; i++) touch(screen.findViewById(R.id.btnOvertime));
        assertEquals(3 * 3600 - 300, MyApplication.countdownState.duration);
        touch(screen.findViewById(R.id.btnOvertime)); // past 3 hours: refused
        assertEquals(3 * 3600 - 300, MyApplication.countdownState.duration);
        // 700 s later the button is expected to be gone, while the overtime condition stays on the
        // countdown.
        pass(700);
        settle(6);
        assertFalse(visible(R.id.btnOvertime_container));
        assertTrue(MyApplication.countdownState.activeConditions.contains(Pomodoro.CONDITION_OVERTIME_ENABLED));
    }

    @Test
    public void freeUserSeesOnlyTheProjectLimitInThePicker() {
        // Seven projects, more than a free user's limit.
        for (int i = 1; i <= 7; i++) addProject("P" + i);
        app().reloadProjects();
        open(true);
        RecyclerView list = openPicker();
        // The adapter holds one row more than the projects it lists: projectLimit + 1 while free,
        // 7 + 1 once pro.
        assertEquals(1 + MyApplication.projectLimit, list.getAdapter().getItemCount());
        ShadowDialog.getLatestDialog().dismiss();
        close();

        // Pro comes only from the billing stub reporting a purchase, which MyApplication reads on
        // restart.
        BillingClient.setTestPurchase(new Purchase("pro_mode", Purchase.PurchaseState.PURCHASED));
        restart();
        assertTrue(MyApplication.proUnlocked);
        open(true);
        list = openPicker();
        assertEquals(1 + 7, list.getAdapter().getItemCount());
    }

    @Test
    public void forfeitStoresNothingUnderOneMinuteAndPartialFromTenMinutes() {
        open(true);
        click(R.id.btnStartPomodoro);
        // At 40 s, under a minute, there is no confirmation, nothing is stored and the stopped
        // controls return.
        pass(40);
        touch(screen.findViewById(R.id.btnForfeit));
        assertEquals(-1, MyApplication.countdownState.type);
        assertEquals(screen.getString(R.string.pomodoro_canceled), text(R.id.tvTimerMessage));
        assertEquals(0, work().size());
        assertTrue(visible(R.id.timerStopped));

        click(R.id.btnStartPomodoro);
        // At 12 minutes, past ten, a partial row of 720 s is kept after confirming.
        pass(12 * 60);
        touch(screen.findViewById(R.id.btnForfeit));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmForfeit).performClick();
        settle();
        assertEquals(1, work().size());
        assertEquals(Pomodoro.RESULT_PARTIAL, work().get(0).getResultCode());
        assertEquals(12 * 60, work().get(0).getDuration(), 1);
    }

    @Test
    public void continuousModeOnlyForPro() {
        app().putBooleanPref("continuous_mode", true, true); // left on from an earlier pro time
        open(true);
        // The stored preference alone neither shows the toggle nor skips the break choice for a
        // free user.
        assertFalse(visible(R.id.btnContinuousMode_container));
        completeWork();
        assertTrue(visible(R.id.breakChoiceViewGroup)); // a free user still chooses the break
        click(R.id.btnNoBreak);
        close();
        // Turned off again so the pro run switches it on through the toggle and its promise
        // dialog.
        app().putBooleanPref("continuous_mode", false, true);

        BillingClient.setTestPurchase(new Purchase("pro_mode", Purchase.PurchaseState.PURCHASED));
        restart();
        open(true);
        assertTrue(visible(R.id.btnContinuousMode_container));
        touch(screen.findViewById(R.id.btnContinuousMode));
        Dialog promise = ShadowDialog.getLatestDialog();
        assertTrue(promise.isShowing());
        promise.findViewById(R.id.btnIPromiseNotToWhine).performClick();
        settle();
        assertTrue(MyApplication.continuousMode);
        // With continuous mode on, time-up starts the short break (type 2) without showing the
        // offer.
        completeWork();
        assertFalse(visible(R.id.breakChoiceViewGroup));
        assertEquals(2, MyApplication.countdownState.type); // the short break started by itself
    }
}
