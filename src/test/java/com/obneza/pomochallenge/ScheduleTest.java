/*
 * Robolectric tests that drive the schedule editor of a pro user through the home screen's
 * schedule button, then check the overview, the stored schedule, the scheduled alarms and the
 * reminder notification. Setup fakes an owned purchase and shifts the default time zone so local
 * time is near noon, which makes periods around 11:00 to 13:00 current. The editor's state lives
 * in MyApplication statics (editedSchedule, scheduleDay, the selected days), so teardown puts them
 * back. Periods are minutes since midnight and days use Calendar.DAY_OF_WEEK numbering, 1 for
 * Sunday through 7 for Saturday. Alarms are found by their "perform_action" extra and delivered by
 * calling AlarmReceiver directly.
 */
package com.obneza.pomochallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The work schedule of a pro user: built, shown, kept, disabled, and its reminder. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /**
     * The default zone before setup, put back after each test so the shifted zone does not leak
     * out.
     */
    private TimeZone zone;

    /**
     * Runs before every test so each starts as a pro user with local time close to noon.
     */
    @Before
    public void proUserAtNoon() {
        // Local time is about 12:00 whatever the wall clock says, so periods around noon are running.
        zone = TimeZone.getDefault();
        // The offset is 12 h minus the time already elapsed in the UTC day, so local time of day
        // is about 12:00. With now % 86400000 at 3600000 (01:00 UTC) the offset is 39600000, which
        // is 11 h, giving 12:00; late in the UTC day the offset is negative.
        long now = System.currentTimeMillis();
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3600000L - now % 86400000L), "Noon"));
        // The purchase must be set before onCreate, because the restart below is what reads it.
        BillingClient.setTestPurchase(new Purchase("pro_mode", Purchase.PurchaseState.PURCHASED));
        MyApplication.instance.onCreate(); // a new start reads the owned purchase
    }

    /**
     * Runs after every test; it clears the fake purchase and the editor statics so the next test
     * starts from the same state.
     */
    @After
    public void reset() {
        TimeZone.setDefault(zone);
        BillingClient.setTestPurchase(null);
        MyApplication.proUnlocked = false;
        MyApplication.editedSchedule = null;
        MyApplication.schedulePanel = 4;
        MyApplication.scheduleDay = 0;
        MyApplication.scheduleSelectedDayCount = 7;
        MyApplication.scheduleAllDaysSame = false;
        // keepOnly below assumes every day starts selected, so the array is refilled with true.
        Arrays.fill(MyApplication.scheduleSelectedDays, true);
    }

    // ------------------------------------------------------------------ user jobs

    @Test
    public void buildTwoDaysTwoPeriodsAndStrictnessThenSeeItShownAndKept() {
        // The whole flow: enable, pick days, add two periods and a daily total on each, set
        // strictness, finish, and then see the overview again after a simulated process start.
        ScheduleActivity s = openSchedule();
        assertEquals(View.VISIBLE, s.findViewById(R.id.btnEnableSchedule).getVisibility());
        click(s, R.id.btnEnableSchedule);
        // Days not named here are toggled off, so only 2 and 4 stay selected.
        keepOnly(s, 2, 4); // Monday and Wednesday
        click(s, R.id.btnFirstDay);
        assertEquals(MyApplication.weekdayNames[2], text(s, R.id.tvOneDayTitle));
        addPeriod(s, 9, 0, 11, 30);
        addPeriod(s, 13, 0, 15, 0);
        // The total is 600 s plus 600 s per step: 600 + 5 * 600 = 3600 s, shown later as "1h 0m".
        drag(s, R.id.sbHowLongThisDay, 5); // 600 + 5 * 600 s = 1 h
        click(s, R.id.btnNextDay);
        assertEquals(MyApplication.weekdayNames[4], text(s, R.id.tvOneDayTitle));
        addPeriod(s, 8, 0, 10, 0);
        addPeriod(s, 18, 15, 19, 45);
        // 600 + 2 * 600 = 1800 s, shown as "30m".
        drag(s, R.id.sbHowLongThisDay, 2); // 30 min
        click(s, R.id.btnNextDay);
        assertEquals(View.VISIBLE, s.findViewById(R.id.strictnessPage).getVisibility());
        ((SeekBar) s.findViewById(R.id.sbStrictness)).setProgress(2); // 10 minutes
        click(s, R.id.btnNextFinish);

        assertEquals(View.VISIBLE, s.findViewById(R.id.schedulePage).getVisibility());
        assertOverview(s);

        // Clearing activeSchedule before onCreate proves the schedule is read back from storage
        // rather than kept in memory.
        s.finish();
        MyApplication.activeSchedule = null; // a new process starts without it
        MyApplication.instance.onCreate();
        assertEquals(10, MyApplication.activeSchedule.allowance);
        // The expected alarm is the one whose perform_action extra is 6, due 60000 ms after
        // onCreate.
        assertEquals(60000L, alarm(6).triggerAtTime - SystemClock.elapsedRealtime()); // reminders re-armed
        assertOverview(openSchedule());
    }

    /**
     * Shared by both halves of the first test, so the overview looks the same right after
     * finishing and after the restart.
     */
    private void assertOverview(ScheduleActivity s) {
        assertEquals(View.VISIBLE, s.findViewById(R.id.alldotw).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.btnDisableSchedule).getVisibility());
        assertEquals("9:00 am - 11:30 am|1:00 pm - 3:00 pm", periods(s, 2));
        assertEquals("8:00 am - 10:00 am|6:15 pm - 7:45 pm", periods(s, 4));
        assertEquals("1h 0m", text(s, R.id.dotw2_time));
        assertEquals("30m", text(s, R.id.dotw4_time));
        // Days that were not selected show the no-work text and a zero total.
        for (int d : new int[] { 1, 3, 5, 6, 7 }) {
            assertEquals(s.getString(R.string.no_work_scheduled), periods(s, d));
            assertEquals("0m", text(s, id(s, "dotw" + d + "_time")));
        }
    }

    /**
     * Checks that an end before or equal to its start is refused with a toast and nothing stored,
     * and how the end picker's preset is chosen.
     */
    @Test
    public void periodEndingBeforeItsStartIsRefusedAndMidnightEndsTheDay() {
        ScheduleActivity s = openSchedule();
        click(s, R.id.btnEnableSchedule);
        click(s, R.id.btnFirstDay); // Monday, all days selected
        addPeriod(s, 14, 0, 13, 0);
        assertEquals(s.getString(R.string.invalid_work_period), ShadowToast.getTextOfLatestToast());
        click(s, R.id.btnAddSchedulePeriod);
        pick(9, 15);
        // The end picker opens two hours after the picked start: 9:15 is 555 minutes, plus 120
        // gives 675.
        assertEquals(11 * 60 + 15, preset()); // the end is offered two hours later
        int toasts = ShadowToast.shownToastCount();
        pick(9, 15); // equal ends are refused too
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        click(s, R.id.btnAddSchedulePeriod);
        pick(22, 30);
        // 22:30 plus two hours would pass midnight, so the preset stops at 1439, the day's last
        // minute.
        assertEquals(1439, preset()); // ... but not past the day's end
        assertTrue(MyApplication.editedSchedule.findDay(2).sessions.isEmpty());
        assertEquals(0, ((ViewGroup) s.findViewById(R.id.thisDayPeriods)).getChildCount());
        // The open end picker is dismissed so the next addPeriod reads a fresh start picker.
        ShadowDialog.getLatestDialog().dismiss();
        // A picked end of 0:00 is stored as 1439, so the period 1320 to 1439 is kept instead of
        // being refused as ending before it starts.
        addPeriod(s, 22, 0, 0, 0); // an end at 00:00 is the end of the day
        TimeSession t = MyApplication.editedSchedule.findDay(2).sessions.get(0);
        assertEquals(1320, t.start);
        assertEquals(1439, t.end);
        assertEquals("10:00 pm - 11:59 pm", periodText(((ViewGroup) s.findViewById(R.id.thisDayPeriods)).getChildAt(0)));
    }

    @Test
    public void disableRemovesTheSchedule() {
        // The 11:00 to 13:00 period today is running at the faked noon.
        MyApplication.instance.saveSchedule(scheduleToday(660, 780, 5));
        // With the 24-hour system setting the overview formats times as "11:00 - 13:00" instead of
        // with am/pm.
        Settings.System.putString(MyApplication.instance.getContentResolver(), Settings.System.TIME_12_24, "24");
        ScheduleActivity s = openSchedule();
        assertEquals("11:00 - 13:00", periods(s, today()));
        click(s, R.id.btnDisableSchedule);
        // Disabling has to clear the in-memory schedule, the stored "schedule" pref and the armed
        // alarm, and a later onCreate must not bring it back.
        assertFalse(MyApplication.instance.hasPendingSchedule());
        assertNull(MyApplication.instance.getPrefs().getString("schedule", null));
        assertEquals(View.GONE, s.findViewById(R.id.alldotw).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.btnEnableSchedule).getVisibility());
        assertEquals(s.getString(R.string.no_schedule), text(s, R.id.tvScheduleStatus));
        assertNull(alarm(6));
        MyApplication.instance.onCreate();
        assertNull(MyApplication.activeSchedule);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void dayStepsFollowTheSelectedDaysSundayLastAndNeedAPeriod() {
        // Checks that the day steps go through only the selected days with Sunday (1) after
        // Saturday, that Next refuses a day with no period, and that Prev walks back to the days
        // page.
        ScheduleActivity s = openSchedule();
        click(s, R.id.btnEnableSchedule);
        keepOnly(s, 1, 2, 4);
        click(s, R.id.btnFirstDay);
        assertEquals(MyApplication.weekdayNames[2], text(s, R.id.tvOneDayTitle));
        assertEquals(View.VISIBLE, s.findViewById(R.id.tvWorkPeriodNotice).getVisibility());
        click(s, R.id.btnNextDay); // no period yet: stays
        assertEquals(2, MyApplication.scheduleDay);
        addPeriod(s, 0, 30, 12, 30);
        assertEquals("12:30 am - 12:30 pm", periodText(((ViewGroup) s.findViewById(R.id.thisDayPeriods)).getChildAt(0)));
        drag(s, R.id.sbHowLongThisDay, 5);
        click(s, R.id.btnNextDay);
        assertEquals(4, MyApplication.scheduleDay);
        // A new day starts with the previous day's total, so progress stays 5 and day 4 already
        // holds 3600 s.
        assertEquals(5, ((SeekBar) s.findViewById(R.id.sbHowLongThisDay)).getProgress()); // the day before's total
        assertEquals(3600, MyApplication.editedSchedule.findDay(4).total);
        assertEquals(View.GONE, s.findViewById(R.id.tvWorkPeriodNotice).getVisibility());
        click(s, R.id.btnNextDay);
        assertEquals(View.VISIBLE, s.findViewById(R.id.tvWorkPeriodNotice).getVisibility());
        assertEquals(4, MyApplication.scheduleDay);
        addPeriod(s, 9, 0, 10, 0);
        click(s, R.id.btnNextDay);
        // Selected days are 1, 2 and 4; after 2 and 4 the step goes to 1 because Sunday is placed
        // last.
        assertEquals(1, MyApplication.scheduleDay); // Sunday comes last
        addPeriod(s, 9, 0, 10, 0);
        click(s, R.id.btnNextDay);
        assertEquals(View.VISIBLE, s.findViewById(R.id.strictnessPage).getVisibility());
        click(s, R.id.btnStrictnessPrev);
        assertEquals(1, MyApplication.scheduleDay);
        click(s, R.id.btnPrevDay);
        click(s, R.id.btnPrevDay);
        assertEquals(2, MyApplication.scheduleDay);
        // Going back keeps what was entered, so Monday still lists its one period.
        assertEquals(1, ((ViewGroup) s.findViewById(R.id.thisDayPeriods)).getChildCount());
        click(s, R.id.btnPrevDay);
        assertEquals(View.VISIBLE, s.findViewById(R.id.daysPage).getVisibility());
        // Cancelling from the days page leaves no pending schedule.
        click(s, R.id.btnPrevCancel); // back to the overview, nothing saved
        assertEquals(View.VISIBLE, s.findViewById(R.id.schedulePage).getVisibility());
        assertFalse(MyApplication.instance.hasPendingSchedule());
    }

    @Test
    public void allDaysTheSameSharesPeriodsAndTotalsAndFinishDropsUnselectedDays() {
        ScheduleActivity s = openSchedule();
        click(s, R.id.btnEnableSchedule);
        click(s, R.id.vgAllDaysSame);
        keepOnly(s, 2, 3, 4, 5, 6);
        click(s, R.id.btnFirstDay);
        assertEquals(s.getString(R.string.all_selected_days), text(s, R.id.tvOneDayTitle));
        addPeriod(s, 9, 0, 12, 0);
        addPeriod(s, 13, 0, 17, 0);
        for (DayTally d : MyApplication.editedSchedule.days) assertEquals(2, d.sessions.size());
        ViewGroup rows = s.findViewById(R.id.thisDayPeriods);
        // Deleting the 9:00 row removes it from every day, leaving 13:00 (780) first everywhere.
        rows.getChildAt(0).findViewById(R.id.btnDeletePeriod).performClick(); // deleted from every day
        assertEquals(1, rows.getChildCount());
        for (DayTally d : MyApplication.editedSchedule.days) assertEquals(780, d.sessions.get(0).start);
        // 600 + 11 * 600 = 7200 s, shown as "2h 0m".
        drag(s, R.id.sbHowLongThisDay, 11); // 2 h on every day
        click(s, R.id.btnNextDay);
        assertEquals(View.VISIBLE, s.findViewById(R.id.strictnessPage).getVisibility());
        click(s, R.id.btnNextFinish);

        // The strictness bar was not moved, and the shown default gives an allowance of 15.
        assertEquals(15, MyApplication.activeSchedule.allowance); // strictness left as shown
        for (int d = 1; d <= 7; d++) {
            boolean kept = d != 1 && d != 7;
            assertEquals(kept ? "1:00 pm - 5:00 pm" : s.getString(R.string.no_work_scheduled), periods(s, d));
            assertEquals(kept ? "2h 0m" : "0m", text(s, id(s, "dotw" + d + "_time")));
        }
    }

    @Test
    public void strictnessSetsTheAllowanceAndTheReminderDelay() {
        ScheduleActivity s = openSchedule();
        click(s, R.id.btnEnableSchedule);
        click(s, R.id.vgAllDaysSame);
        click(s, R.id.btnFirstDay);
        addPeriod(s, 11, 50, 13, 0); // began ten minutes ago
        click(s, R.id.btnNextDay);
        SeekBar bar = s.findViewById(R.id.sbStrictness);
        // Allowance in minutes for each bar position, indexed by progress; the setting text shows
        // allowance / 2 + 1, so 30 gives 16 and 15 gives 8.
        int[] allowance = { 30, 15, 10, 5, 5 };
        for (int p = 4; p >= 0; p--) {
            bar.setProgress(p);
            assertEquals(allowance[p], MyApplication.editedSchedule.allowance);
            assertTrue(text(s, R.id.tvStrictnessSetting).contains((allowance[p] / 2 + 1) + " "));
            // The notice shows only for positions 2 to 4.
            assertEquals(p > 1 ? View.VISIBLE : View.GONE, s.findViewById(R.id.tvStrictnessNotice).getVisibility());
        }
        click(s, R.id.btnNextFinish); // 30 min: reminded after 16 min of no work
        // Right after finishing no reminder exists yet; the alarm is due 16 minutes later for the
        // 30-minute allowance.
        assertNull(reminder());
        assertEquals(16 * 60000L, alarm(6).triggerAtTime - SystemClock.elapsedRealtime());
        bar.setProgress(1); // 15 min: after 8 min
        // Saving again with allowance 15 shortens the wait to 8 minutes, and the period began
        // about ten minutes before, so firing now posts the reminder.
        MyApplication.instance.saveSchedule(MyApplication.editedSchedule);
        fireAlarm(6);
        assertNotNull(reminder());
    }

    @Test
    public void noReminderWhileACountdownRunsOrJustEndedOrOutsideThePeriods() {
        MyApplication app = MyApplication.instance;
        app.saveSchedule(scheduleToday(660, 780, 5));
        fireAlarm(6);
        assertEquals(app.getString(R.string.countdown_schedule_reminder_title),
                shadowOf(reminder()).getContentTitle().toString());
        // After firing, the alarm is armed again so the check repeats.
        assertNotNull(alarm(6)); // checks again later
        // Starting a countdown removes the reminder, and while it runs or just after it is aborted
        // a fired alarm posts none.
        app.startCountdown(0);
        assertNull(reminder()); // a countdown removes it
        fireAlarm(6);
        assertNull(reminder());
        app.abortCountdown(true);
        fireAlarm(6); // ended just now
        assertNull(reminder());

        // A 13:00 to 15:00 period has not begun at the faked noon, so updateScheduleState returns
        // false and the overview row is not highlighted.
        app.saveSchedule(scheduleToday(780, 900, 5)); // 13:00 - 15:00, not yet
        assertFalse(app.updateScheduleState(true));
        ScheduleActivity s = openSchedule();
        assertFalse(highlighted(((ViewGroup) s.findViewById(id(s, "dotw" + today() + "_periods"))).getChildAt(0)));
        app.saveSchedule(scheduleToday(660, 780, 5));
        assertTrue(app.updateScheduleState(false));
        s = openSchedule();
        assertTrue(highlighted(((ViewGroup) s.findViewById(id(s, "dotw" + today() + "_periods"))).getChildAt(0)));
        // The same period moved to tomorrow: today % 7 + 1 turns Saturday (7) into Sunday (1), so
        // nothing is current today.
        TallyHistory otherDay = scheduleToday(660, 780, 5);
        otherDay.days.get(0).weekday = today() % 7 + 1;
        app.saveSchedule(otherDay);
        assertFalse(app.updateScheduleState(true));
        assertNull(reminder());
    }

    @Test
    public void editorKeepsItsPlaceWhenRecreatedAndForgetsItWhenClosed() {
        ActivityController<ScheduleActivity> c = Robolectric.buildActivity(ScheduleActivity.class).setup();
        ScheduleActivity s = c.get();
        click(s, R.id.btnEnableSchedule);
        keepOnly(s, 3);
        click(s, R.id.btnFirstDay);
        addPeriod(s, 9, 0, 10, 0);
        s = c.recreate().get();
        // Work posted during recreation runs before the views are read.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, s.findViewById(R.id.oneDayPage).getVisibility());
        assertEquals(MyApplication.weekdayNames[3], text(s, R.id.tvOneDayTitle));
        assertEquals("9:00 am - 10:00 am", periodText(((ViewGroup) s.findViewById(R.id.thisDayPeriods)).getChildAt(0)));
        // Only day 3 was kept, so Monday's checkbox must stay cleared after recreation.
        assertFalse(((android.widget.CheckBox) s.findViewById(R.id.schedule_checkbox_select_dotw2)).isChecked());

        s.finish();
        // The destroy step is what clears the edited schedule.
        c.pause().stop().destroy();
        assertNull(MyApplication.editedSchedule);
        s = openSchedule();
        assertEquals(View.VISIBLE, s.findViewById(R.id.schedulePage).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.btnEnableSchedule).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    private static ScheduleActivity openSchedule() {
        // The schedule screen is reached the way a user does, through the home button that a pro
        // user sees, and is built from the very intent that button started.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View button = home.findViewById(R.id.homebutton_schedule);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ScheduleActivity.class.getName(), next.getComponent().getClassName());
        ScheduleActivity s = Robolectric.buildActivity(ScheduleActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return s;
    }

    /**
     * Builds a one-day schedule for the current weekday with one period from start to end, a 3600
     * s total and the given allowance, without going through the editor.
     */
    private static TallyHistory scheduleToday(int start, int end, int strictness) {
        TallyHistory h = new TallyHistory();
        h.allowance = strictness;
        DayTally day = new DayTally();
        day.weekday = today();
        day.total = 3600;
        TimeSession t = new TimeSession();
        t.start = start;
        t.end = end;
        day.sessions.add(t);
        h.days.add(day);
        return h;
    }

    /**
     * Toggles every day not listed; it relies on all days being selected first.
     */
    private static void keepOnly(ScheduleActivity s, int... days) {
        for (int d = 1; d <= 7; d++) {
            boolean keep = false;
            for (int k : days) keep |= k == d;
            if (!keep) click(s, id(s, "schedule_select_one_dotw" + d));
        }
    }

    /**
     * The first pick is the start dialog; confirming it opens the end dialog, which the second
     * pick fills.
     */
    private static void addPeriod(ScheduleActivity s, int sh, int sm, int eh, int em) {
        click(s, R.id.btnAddSchedulePeriod);
        pick(sh, sm);
        pick(eh, em);
    }

    /**
     * Idling after OK lets the next dialog or the toast appear before the caller looks for it.
     */
    private static void pick(int hour, int minute) {
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A user's drag: the bar moves, then the touch ends. */
    private static void drag(ScheduleActivity s, int id, int progress) {
        // setProgress alone fires only the change callback; onStopTrackingTouch is called by hand
        // since the screen may act only when the touch ends.
        SeekBar bar = s.findViewById(id);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /**
     * Joins a day's overview rows with "|": a WorkPeriodView row gives its time text, any other
     * row is a TextView such as the no-work text.
     */
    private static String periods(ScheduleActivity s, int day) {
        ViewGroup list = s.findViewById(id(s, "dotw" + day + "_periods"));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            b.append(i > 0 ? "|" : "").append(v instanceof WorkPeriodView ? periodText(v) : ((TextView) v).getText());
        }
        return b.toString();
    }

    private static String periodText(View row) {
        return ((TextView) row.findViewById(R.id.tvPeriodTime)).getText().toString();
    }

    /**
     * Reads the dialog's private time picker by reflection and returns the time it opens with as
     * minutes since midnight, e.g. 11:15 gives 675.
     */
    private static int preset() {
        TimePicker p = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "mTimePicker");
        return p.getHour() * 60 + p.getMinute();
    }

    private static int today() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    /** A row of the overview drawn as the period going on now. */
    private static boolean highlighted(View row) {
        // A current row is drawn with a background on its first child, while other rows have none.
        return ((ViewGroup) row).getChildAt(0).getBackground() != null;
    }

    private static android.app.Notification reminder() {
        return shadowOf(notifications()).getNotification(MyApplication.SCHEDULE_REMINDER_NOTIFICATION_ID);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) MyApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns the first scheduled alarm whose intent carries this perform_action extra, or null
     * when none is armed.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarm(int action) {
        AlarmManager am = (AlarmManager) MyApplication.instance.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("perform_action", 0) == action) return a;
        }
        return null;
    }

    /** Delivers the armed alarm of this AlarmReceiver action, as the system would when it is due. */
    private static void fireAlarm(int action) {
        // Delivery does not wait for the trigger time; onReceive runs at once with the saved
        // intent.
        ShadowAlarmManager.ScheduledAlarm a = alarm(action);
        assertNotNull("alarm " + action + " armed", a);
        new AlarmReceiver().onReceive(MyApplication.instance, shadowOf(a.operation).getSavedIntent());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Resolves ids built from names such as "dotw3_periods"; an unknown name yields 0.
     */
    private static int id(ScheduleActivity s, String name) {
        return s.getResources().getIdentifier(name, "id", s.getPackageName());
    }

    private static void click(ScheduleActivity s, int id) {
        s.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(ScheduleActivity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }
}
