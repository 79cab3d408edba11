/*
 * Drives the statistics screen end to end under Robolectric. Each test stores projects, sessions
 * and work units through PomodoroDatabase, opens the home screen, follows its stats button into
 * StatsActivity, and then works the spinners, buttons and dialogs. It compares the text, bar
 * heights, chart markers and table rows on screen with values recomputed from the in-memory
 * `sessions` list. setUp resets the MyApplication statics the screen reads and runs the load task
 * inline. settle must follow each interaction so that layout, posted listeners and the load's
 * result have run before anything is read.
 */
package com.obneza.pomochallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The statistics screen, opened from the home screen, over sessions stored as the countdown stores them. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    // Spinner choices are reported at layout, as on a device (not at once from setSelection).
    static { System.setProperty("robolectric.useRealSpinnerSelection", "true"); }

    /**
     * Used only for window lengths; real day edges come from dayStart, because a day that crosses
     * a clock change is not 24 hours long.
     */
    static final long DAY = 86400000L;
    MyApplication app;
    PomodoroDatabase db;
    /**
     * Ids of the two projects storeHistory creates: Alpha gets the even-indexed sessions plus the
     * 50-minute one, and Beta gets the odd ones.
     */
    int alpha, beta;
    final List<long[]> sessions = new ArrayList<>(); // {start s, seconds, project}

    @Before
    public void setUp() {
        // The background part of the paused AsyncTask runs on the calling thread, so settle only
        // has to deliver the posted result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the load task runs, then its result is posted
        // Each test starts on the default period with no offset, no project filter, notes hidden
        // and delete mode off.
        MyApplication.statsPeriodOffset = 0;
        MyApplication.statsProjectFilter = -1;
        MyApplication.showDayNotes = false;
        MyApplication.deleteModeEnabled = false;
        app = MyApplication.instance;
        db = new PomodoroDatabase(app);
    }

    /**
     * Creates an ongoing project and returns its database id; a parent of 0 makes it top-level,
     * and another project's id makes it a subproject of that one.
     */
    int project(String name, int parent) {
        long now = System.currentTimeMillis() / 1000L;
        return (int) db.addProject(new Project(-1, name, now, 0, Project.STATUS_ONGOING, parent, now, 0, 0, 0));
    }

    /** A completed work session, stored as completeCountdown stores it. */
    void session(long start, int seconds) {
        db.addPomodoro(MyApplication.stampPomodoro(new Pomodoro(0, 0, start, seconds, Pomodoro.RESULT_COMPLETED, 0, "", "", 0)));
    }

    /** A work unit with its project time, as finishWorkUnit stores it. */
    void unit(int projectId, long start, int seconds) {
        // Besides storing the unit, adds its seconds to the project's stored total, which
        // getDuration later reports.
        db.addWorkUnit(app.stampWorkUnit(new WorkUnit(-1, start, seconds, projectId, 0, "", "", 0)));
        db.addTaskDuration(projectId, seconds);
    }

    /**
     * Keeps {start, seconds, project} next to the stored rows so expected totals can be recomputed
     * without the database.
     */
    void record(int projectId, long start, int seconds) {
        session(start, seconds);
        unit(projectId, start, seconds);
        sessions.add(new long[] {start, seconds, projectId});
    }

    /** 16 sessions over 100 days on two projects, none today; one crosses midnight 4 days ago. */
    void storeHistory() {
        alpha = project("Alpha", 0);
        beta = project("Beta", 0);
        int[] days = {1, 1, 2, 3, 5, 8, 9, 12, 20, 33, 40, 45, 60, 75, 100};
        // Fifteen 25-minute sessions starting at 10, 11 or 12 o'clock by i % 3, alternating Alpha
        // (even i, 8 sessions) and Beta (odd i, 7 sessions): Alpha 12000 s and Beta 10500 s so
        // far.
        for (int i = 0; i < days.length; i++) record(i % 2 == 0 ? alpha : beta, dayStart(days[i]) / 1000 + (10 + i % 3) * 3600, 1500);
        // Starts at 23:30 four days ago and lasts 50 minutes, 30 before midnight and 20 after;
        // Alpha ends at 15000 s, and the total is 16 sessions and 25500 s.
        record(alpha, dayStart(4) / 1000 + 23 * 3600 + 1800, 3000);
        // Refreshes the app's cached project list after the direct database writes.
        app.reloadProjects();
    }

    /**
     * Local midnight daysAgo days back: 0 is today and 1 is yesterday, while a negative count
     * moves forward, so dayStart(-1) is tomorrow's midnight, the end of every period that includes
     * today.
     */
    static long dayStart(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    StatsActivity openStats() {
        // The home screen is started and settled first, because the stats button is on it.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        home.findViewById(R.id.homebutton_stats).performClick();
        // Robolectric only records the intent that the click starts, so the stats screen is built
        // from that recorded intent with the same extras.
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        settle();
        return stats;
    }

    /** Some frames: layout, posted listeners and the load's result run. */
    static void settle() {
        // Ten steps of 20 ms advance the main looper 200 ms in all, running every task that comes
        // due in that time.
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * With real spinner selection on, the change is reported only during layout, hence the settle
     * afterwards.
     */
    static void pick(View spinner, int position) {
        ((Spinner) spinner).setSelection(position);
        settle();
    }

    static void tap(View v) {
        // Fails instead of clicking a view the user could not see.
        assertTrue("shown", v.isShown());
        v.performClick();
        settle();
    }

    /** The text of a view found in a screen, a dialog or a row. */
    static String text(Object in, int id) {
        // Picks the lookup by kind: a row view, a dialog, or otherwise the stats screen; any other
        // object fails the cast.
        View v = in instanceof View ? ((View) in).findViewById(id)
                : in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((StatsActivity) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /**
     * Finds numbered ids such as day_full_3 by their resource name.
     */
    static View id(StatsActivity s, String name) {
        return s.findViewById(s.getResources().getIdentifier(name, "id", s.getPackageName()));
    }

    /** Name, time and percent of each row of the project table. */
    static List<String> tallyRows(StatsActivity s) {
        // Builds one string of name, time and percent for each row of the project table.
        List<String> rows = new ArrayList<>();
        ViewGroup table = s.findViewById(R.id.projectTallies);
        for (int i = 0; i < table.getChildCount(); i++) {
            View r = table.getChildAt(i);
            rows.add(text(r, R.id.tvOneProjectTallyName) + " " + text(r, R.id.tvOneProjectTallyTime) + " " + text(r, R.id.tvOneProjectTallyPercent));
        }
        return rows;
    }

    long[] totalIn(long fromMs, long toMs) {
        long count = 0, seconds = 0;
        // A session counts when its start falls within [fromMs, toMs), even if it runs past the
        // end; starts are seconds, hence the * 1000.
        for (long[] x : sessions) if (x[0] * 1000 >= fromMs && x[0] * 1000 < toMs) { count++; seconds += x[1]; }
        return new long[] {count, seconds};
    }

    /** The summary of the days [from, to): sessions, time, and the comparison with as many days before. */
    void assertPeriod(StatsActivity s, long from, long to) {
        String t = text(s, R.id.statsText);
        long[] now = totalIn(from, to);
        // An empty window expects only the no-sessions text.
        if (now[0] == 0) { assertTrue(t, t.startsWith("No work sessions")); return; }
        assertTrue(t, t.contains(now[0] + (now[0] == 1 ? " work session," : " work sessions,")));
        assertTrue(t, t.contains("for a total of " + app.getDurationText(s, (int) now[1]) + "."));
        // Rounding turns a window that crosses a clock change (a 23- or 25-hour day) back into a
        // whole number of days.
        long days = Math.round((to - from) / (double) DAY);
        long[] before = totalIn(from - days * DAY, from);
        long first = Long.MAX_VALUE;
        for (long[] x : sessions) first = Math.min(first, x[0] * 1000);
        // Worked case, last 7 days: now is 6 sessions and 10500 s, and before is the sessions 8, 9
        // and 12 days ago, 4500 s; 10500 / 4500 - 1 = 1.333, so 133% more.
        if (days >= 7 && before[1] > 60 && from - days * DAY >= first) {   // a full window of data before
            double diff = now[1] / (double) before[1] - 1;
            // A change under 2% either way reads as about the same; otherwise the rounded percent
            // is followed by more or less.
            assertTrue(t, t.contains("Compared to the preceding " + days + " days, you worked "
                    + (Math.abs(diff) < 0.02 ? "about the same" : Math.round(Math.abs(diff) * 100) + (diff > 0 ? "% more" : "% less"))));
        } else {
            assertFalse(t, t.contains("Compared"));
        }
    }

    @Test
    public void eachPeriodShowsItsTotalsAndTheComparisonWithThePeriodBefore() {
        storeHistory();
        StatsActivity s = openStats();
        // Every period that runs to today ends at tomorrow's midnight.
        long tomorrow = dayStart(-1);
        assertPeriod(s, dayStart(100), tomorrow);                 // 0: since the first session
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dayStart(0));
        // January 1 of the current year at midnight, since dayStart(0) already cleared the time.
        c.set(Calendar.DAY_OF_YEAR, 1);
        pick(s.findViewById(R.id.stats_period), 1);
        assertPeriod(s, c.getTimeInMillis(), tomorrow);           // 1: this year so far
        c.setTimeInMillis(dayStart(0));
        c.set(Calendar.DAY_OF_MONTH, 1);
        long monthStart = c.getTimeInMillis();
        pick(s.findViewById(R.id.stats_period), 2);
        assertPeriod(s, monthStart, tomorrow);                    // 2: this month so far
        // One step back from this month is the whole previous month, which ends where this month
        // starts.
        tap(s.findViewById(R.id.btnPrevPeriod));
        c.add(Calendar.MONTH, -1);
        assertPeriod(s, c.getTimeInMillis(), monthStart);         // the whole month before
        pick(s.findViewById(R.id.stats_period), 3);
        assertPeriod(s, dayStart(29), tomorrow);                  // 3: last 30 days
        pick(s.findViewById(R.id.stats_period), 4);
        // This week is expected to start on Monday; the loop steps back from today, today
        // included, to the latest Monday.
        c.setTimeInMillis(dayStart(0));
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) c.add(Calendar.DAY_OF_YEAR, -1);
        long weekStart = c.getTimeInMillis();
        assertPeriod(s, weekStart, tomorrow);                     // 4: this week so far
        tap(s.findViewById(R.id.btnPrevPeriod));
        c.add(Calendar.DAY_OF_YEAR, -7);
        assertPeriod(s, c.getTimeInMillis(), weekStart);          // the whole week before
        pick(s.findViewById(R.id.stats_period), 5);
        assertPeriod(s, dayStart(6), tomorrow);                   // 5: last 7 days
        // Spells out the 7-day case: 10500 s is 2 hours 55 minutes, 10500 / 7 = 1500 s is 25
        // minutes a day, and the 133% is worked out in assertPeriod.
        assertTrue(text(s, R.id.statsText), text(s, R.id.statsText).contains(
                "6 work sessions, for a total of 2 hours 55 minutes. This means 25 minutes per day on average (including today). "
                        + "Compared to the preceding 7 days, you worked 133% more."));
    }

    @Test
    public void weekdayAndHourBarsFollowTheSessions() {
        storeHistory();
        StatsActivity s = openStats();
        // Last 7 days: the six sessions from 1 to 5 days ago, including the one across midnight.
        pick(s.findViewById(R.id.stats_period), 5);
        int[] weekday = new int[7], hour = new int[24];
        for (long[] x : sessions) {
            // Skips sessions that start before midnight six days ago.
            if (x[0] * 1000 < dayStart(6)) continue;
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(x[0] * 1000);
            // Calendar counts Sunday as 1, so Saturday (7) gives (7 + 5) % 7 = 5 and Monday (2)
            // gives 0; the whole session goes to the day it starts.
            weekday[(c.get(Calendar.DAY_OF_WEEK) + 5) % 7] += x[1];     // Monday 0 ... Sunday 6
            for (long t = x[0]; t < x[0] + x[1]; t += 60) {             // each minute in its clock hour
                // Minute by minute, the 50-minute session adds 1800 s to hour 23 and 1200 s to
                // hour 0.
                c.setTimeInMillis(t * 1000);
                hour[c.get(Calendar.HOUR_OF_DAY)] += 60;
            }
        }
        int max = 0;
        // The busiest weekday is the scale for all seven bars.
        for (int w : weekday) max = Math.max(max, w);
        assertEquals(View.VISIBLE, s.findViewById(R.id.byDayChart).getVisibility());
        for (int i = 0; i < 7; i++) {
            View full = id(s, "day_full_" + i);
            assertEquals(" " + s.getResources().getStringArray(R.array.day_names)[i], ((TextView) id(s, "dayLabel_" + i)).getText().toString());
            int barHeight = ((View) full.getParent()).getHeight();
            // The busiest weekday fills 80% of its parent's height and the others scale from it;
            // 1.01 px allows for rounding to whole pixels.
            assertEquals("weekday " + i, barHeight * 0.8 * weekday[i] / max, full.getHeight(), 1.01);
        }
        assertEquals(View.VISIBLE, s.findViewById(R.id.byHourChart).getVisibility());
        for (int h = 0; h < 24; h++) {
            View full = id(s, "hour_full_" + h);
            // Each hour bar is measured against its own parent's height.
            int barHeight = ((View) full.getParent()).getHeight();
            // share of each hour's hour used per day over the 7 days
            assertEquals("hour " + h, barHeight * hour[h] / (3600.0 * 7), full.getHeight(), 1.01);
        }
        assertTrue(id(s, "hour_full_0").getHeight() > 0);                  // the part after midnight
    }

    /** Centres of the point markers drawn by the trend chart: diamonds (trend) and dots (rolling average). */
    static List<float[]> chartPoints(StatsActivity s, boolean diamonds) {
        // Requires the trend chart to be visible; the chart view is the layout's first child.
        ViewGroup layout = s.findViewById(R.id.workTrendsChartLayout);
        assertEquals(View.VISIBLE, layout.getVisibility());
        View chart = layout.getChildAt(0);
        List<float[]> d = new ArrayList<>(), dots = new ArrayList<>();
        // A Canvas subclass records markers instead of painting them, and its bitmap takes the
        // chart's laid-out size, which must be nonzero for createBitmap.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawPath(Path path, Paint paint) {
                RectF r = new RectF();
                path.computeBounds(r, true);
                // Only paths narrower than 20 px count, as diamond centres; wider paths such as
                // lines and fills are ignored.
                if (r.width() < 20) d.add(new float[] {r.centerX(), r.centerY()});
            }
            @Override public void drawCircle(float cx, float cy, float radius, Paint paint) {
                // Every circle counts as a rolling-average dot.
                dots.add(new float[] {cx, cy});
            }
        });
        return diamonds ? d : dots;
    }

    /** Minutes of each of the last `days` days (oldest first), each session cut to whole minutes. */
    int[] minutesPerDay(int days) {
        // Index d holds the day days-1-d ago, so the last index is today.
        int[] m = new int[days];
        for (long[] x : sessions) {
            for (int d = 0; d < days; d++) {
                // A session counts on its start day only, cut to whole minutes by integer
                // division: 1500 s gives 25.
                if (x[0] * 1000 >= dayStart(days - 1 - d) && x[0] * 1000 < dayStart(days - 2 - d)) m[d] += x[1] / 60;
            }
        }
        return m;
    }

    @Test
    public void trendChartIsDrawnWithAPointPerDay() {
        storeHistory();
        StatsActivity s = openStats();
        pick(s.findViewById(R.id.stats_period), 5);
        List<float[]> points = chartPoints(s, true);
        int[] minutes = minutesPerDay(7);
        assertEquals(7, points.size());
        float base = points.get(6)[1];                                    // today: 0 minutes
        // Index 1 is five days ago, with 25 minutes, so its rise over today's baseline divided by
        // 25 gives pixels per minute; y grows downward, hence base minus y.
        float unit = (base - points.get(1)[1]) / minutes[1];              // pixels per minute
        for (int d = 0; d < 7; d++) {
            // Each day's height over the baseline, in minutes, must equal its total, and x must
            // rise from oldest to newest.
            assertEquals("day " + d, minutes[d], (base - points.get(d)[1]) / unit, 0.01);
            if (d > 0) assertTrue(points.get(d)[0] > points.get(d - 1)[0]);
        }
        assertEquals(7, chartPoints(s, false).size());                    // the 7-day rolling average
    }

    @Test
    public void rollingAverageTakesTheDaysBeforeThePeriodIntoAccount() {
        storeHistory();
        StatsActivity s = openStats();
        pick(s.findViewById(R.id.stats_period), 5);
        pick(s.findViewById(R.id.spinner_rolling), 1);                    // 3-day average
        assertEquals(3, MyApplication.rollingAverageDays);
        // The choice is kept both in the static field and in preferences.
        assertEquals(3, app.getPrefs().getInt("rolling_average_days", 0));
        List<float[]> trend = chartPoints(s, true), rolling = chartPoints(s, false);
        int[] minutes = minutesPerDay(9);                                 // two days before the period too
        float base = trend.get(6)[1];
        // minutes[3] is five days ago, the same day as trend index 1, so the pixel scale matches
        // the trend test.
        float unit = (base - trend.get(1)[1]) / minutes[3];
        assertEquals(7, rolling.size());
        for (int d = 0; d < 7; d++) {
            // Point d is the day 6-d ago, and minutes[d..d+2] are that day and the two before it,
            // so the average reaches two days before the period; it is rounded to whole minutes.
            int avg = Math.round((minutes[d] + minutes[d + 1] + minutes[d + 2]) / 3f);
            assertEquals("day " + d, avg, (base - rolling.get(d)[1]) / unit, 0.01);
        }
        pick(s.findViewById(R.id.spinner_rolling), 0);                    // no rolling average
        // With no average chosen, no dots are drawn.
        assertEquals(0, chartPoints(s, false).size());
    }

    @Test
    public void projectTableShowsSharesAndATapFiltersToTheProject() {
        storeHistory();
        StatsActivity s = openStats();
        // Alpha 15000 s = 58.8 %, Beta 10500 s = 41.2 %: the missing percent goes to the larger remainder
        assertEquals(List.of("Alpha 4h 10m 59%", "Beta 2h 55m 41%"), tallyRows(s));
        // Taps the second row itself, the parent of its name view; rows list Alpha before Beta.
        tap((View) ((ViewGroup) s.findViewById(R.id.projectTallies)).getChildAt(1).findViewById(R.id.tvOneProjectTallyName).getParent());
        assertEquals(beta, MyApplication.statsProjectFilter);
        // Filtered to Beta, the summary speaks only of Beta's 10500 s.
        assertTrue(text(s, R.id.statsText), text(s, R.id.statsText).contains("you worked on Beta for 2 hours 55 minutes"));
        assertEquals(View.VISIBLE, s.findViewById(R.id.statsFilterContainer).getVisibility());
        assertEquals("Beta", text(s, R.id.tvFilterProjectName));
        assertEquals(View.GONE, s.findViewById(R.id.projectTallies).getVisibility());   // no subprojects to list
        tap(s.findViewById(R.id.btnClearFilter));
        // Clearing the filter brings back all 16 sessions.
        assertTrue(text(s, R.id.statsText).contains("16 work sessions"));
        assertEquals(View.GONE, s.findViewById(R.id.statsFilterContainer).getVisibility());
    }

    @Test
    public void sharesAddUpToAHundredWithSubprojectsAndTimeWithoutProject() {
        alpha = project("Alpha", 0);
        int gamma = project("Gamma", alpha);
        beta = project("Beta", 0);
        long y = dayStart(1) / 1000;
        session(y + 10 * 3600, 1200);                 // one session: 10 min on Alpha, then 10 on its subproject
        unit(alpha, y + 10 * 3600, 600);
        unit(gamma, y + 10 * 3600 + 600, 600);
        session(y + 11 * 3600, 1200);
        unit(beta, y + 11 * 3600, 1200);
        session(y + 12 * 3600, 1200);                 // no project
        app.reloadProjects();
        StatsActivity s = openStats();
        // Period 6 is a single day, and one step back is yesterday, where all three sessions were
        // stored.
        pick(s.findViewById(R.id.stats_period), 6);
        tap(s.findViewById(R.id.btnPrevPeriod));
        // own shares 16.7, 16.7, 33.3, 33.3 %: floors 16+16+33+33, the two missing go to the largest remainders;
        // a parent shows its own share plus its subprojects'
        assertEquals(List.of("Alpha 0h 20m 34%", "Gamma 0h 10m 17%", "Beta 0h 20m 33%", "No project 0h 20m 33%"), tallyRows(s));
    }

    /**
     * Shared start of the work-unit tests: yesterday holds Alpha's 10:00 and Beta's 11:00
     * sessions, 25 minutes each, and the day's work-unit table is opened.
     */
    StatsActivity openYesterdaysWork() {
        storeHistory();
        StatsActivity s = openStats();
        pick(s.findViewById(R.id.stats_period), 6);
        tap(s.findViewById(R.id.btnPrevPeriod));
        assertTrue(text(s, R.id.statsText), text(s, R.id.statsText).contains("(yesterday) you finished 2 work sessions"));
        tap(s.findViewById(R.id.tvShowWorkOnProjects));
        assertEquals(View.VISIBLE, s.findViewById(R.id.workUnitsChangesTable).getVisibility());
        return s;
    }

    @Test
    public void movingAWorkUnitToTheOtherProjectChangesBothTotals() {
        StatsActivity s = openYesterdaysWork();
        assertEquals(List.of("Alpha 0h 25m 50%", "Beta 0h 25m 50%"), tallyRows(s));
        // The first row of the table is Alpha's 10:00 unit, and its spinner lists project names.
        Spinner first = ((ViewGroup) s.findViewById(R.id.workUnitsChangesTable)).getChildAt(0).findViewById(R.id.workunit_project_change);
        assertEquals("Alpha", first.getSelectedItem());
        // Finds Beta's position by name instead of assuming the spinner's order.
        int position = 0;
        while (!first.getItemAtPosition(position).equals("Beta")) position++;
        pick(first, position);
        // Both 25-minute units now belong to Beta, 50 minutes in all.
        assertEquals(List.of("Beta 0h 50m 100%"), tallyRows(s));
        tap(s.findViewById(R.id.tvShowWorkOnProjects));
        // After another tap on the table's toggle, the first row's spinner must show Beta.
        first = ((ViewGroup) s.findViewById(R.id.workUnitsChangesTable)).getChildAt(0).findViewById(R.id.workunit_project_change);
        assertEquals("Beta", first.getSelectedItem());
        // The move shifts 1500 s of stored project time from Alpha to Beta.
        assertEquals(15000 - 1500, db.getProject(alpha).getDuration());
        assertEquals(10500 + 1500, db.getProject(beta).getDuration());
    }

    @Test
    public void deletingASessionRemovesItAfterConfirmation() {
        StatsActivity s = openYesterdaysWork();
        // The first unit's row, the parent of its time span, is the view that counts the taps.
        View timeRow = (View) s.findViewById(R.id.tvOneWorkUnitFromTo).getParent();
        // The delete controls stay hidden until delete mode is on.
        assertEquals(View.GONE, s.findViewById(R.id.deleteWorkUnitContainer).getVisibility());
        for (int i = 0; i < 10; i++) timeRow.performClick();          // ten taps: delete mode
        settle();
        tap(s.findViewById(R.id.tvShowWorkOnProjects));
        s.findViewById(R.id.btnDeleteWorkunit).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // The confirmation names the unit's span, length and project.
        assertTrue(text(ask, R.id.tvAskDeleteWorkSession), text(ask, R.id.tvAskDeleteWorkSession).contains("10:00 - 10:25 (25m on Alpha)"));
        tap(ask.findViewById(R.id.btnCancelDeleteWorkSession));
        // Cancelling leaves all 16 sessions stored.
        assertEquals(16, db.getPomodoros().size());
        s.findViewById(R.id.btnDeleteWorkunit).performClick();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmDeleteWorkSession));
        // Confirming removes both the session and its work unit and takes its 1500 s off Alpha's
        // total.
        assertEquals(15, db.getPomodoros().size());
        assertEquals(15, db.getAllWorkUnits().size());
        assertEquals(15000 - 1500, db.getProject(alpha).getDuration());
        // Only Beta's 11:00 session is left for yesterday.
        assertTrue(text(s, R.id.statsText), text(s, R.id.statsText).contains("(yesterday) you finished 1 work session, for a total of 25 minutes"));
        assertEquals(List.of("Beta 0h 25m 100%"), tallyRows(s));
    }

    /**
     * Types the note into the editor dialog and taps its save button.
     */
    Dialog saveNote(Dialog editor, String note) {
        ((EditText) editor.findViewById(R.id.etNote)).setText(note);
        tap(editor.findViewById(R.id.btnSaveNote));
        return editor;
    }

    @Test
    public void aDayNoteIsEditedAndAdded() {
        storeHistory();
        // A note for two days ago, keyed by that day's formatted date, is stored before the screen
        // opens.
        db.saveNote(new Note(MyApplication.dayKeyFormat.format(dayStart(2)), "Old note", 0, 0, ""));
        StatsActivity s = openStats();
        pick(s.findViewById(R.id.stats_period), 6);
        tap(s.findViewById(R.id.btnPrevPeriod));
        tap(s.findViewById(R.id.btnPrevPeriod));                            // two days ago: has a note
        // Notes stay hidden until their toggle is tapped.
        assertEquals(View.GONE, s.findViewById(R.id.notesContainer).getVisibility());
        tap(s.findViewById(R.id.tvShowNotes));
        assertEquals(View.VISIBLE, s.findViewById(R.id.notesContainer).getVisibility());
        assertEquals("Old note", text(s, R.id.tvThisDayNote));
        View edit = s.findViewById(R.id.btnEditNotes);
        // A press and a release are dispatched instead of a click, so the button's touch handling
        // runs as it would for a finger; performClick would skip any touch listener.
        edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        Dialog editor = ShadowDialog.getLatestDialog();
        assertEquals("Old note", text(editor, R.id.etNote));
        saveNote(editor, "Edited note");
        assertEquals("Edited note", text(s, R.id.tvThisDayNote));
        tap(s.findViewById(R.id.btnNextPeriod));                            // yesterday: no note yet
        assertEquals(View.VISIBLE, s.findViewById(R.id.tvAddNotes).getVisibility());
        tap(s.findViewById(R.id.tvAddNotes));
        saveNote(ShadowDialog.getLatestDialog(), "New note");
        assertEquals("New note", text(s, R.id.tvThisDayNote));
        assertEquals(View.VISIBLE, s.findViewById(R.id.notesContainer).getVisibility());
        // Each note is stored under its own day key.
        assertEquals("Edited note", db.getNote(MyApplication.dayKeyFormat.format(dayStart(2))).getNoteText());
        assertEquals("New note", db.getNote(MyApplication.dayKeyFormat.format(dayStart(1))).getNoteText());
    }

    /**
     * Opens the picker behind the button, sets it to the day daysAgo back and confirms; both sides
     * count months from zero, so the month passes straight through.
     */
    void pickDate(StatsActivity s, int button, int daysAgo) {
        s.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dayStart(daysAgo));
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * The To day is inclusive, so the summary window ends at the following midnight,
     * dayStart(toDaysAgo - 1).
     */
    void assertRange(StatsActivity s, int fromDaysAgo, int toDaysAgo) {
        assertEquals("From " + MyApplication.shortDateFormat.format(dayStart(fromDaysAgo)), text(s, R.id.btnFromDatePicker));
        assertEquals("To " + MyApplication.shortDateFormat.format(dayStart(toDaysAgo)), text(s, R.id.btnToDatePicker));
        assertPeriod(s, dayStart(fromDaysAgo), dayStart(toDaysAgo - 1));
    }

    @Test
    public void customPeriodWithTheEndBeforeTheStartFollowsThePickerUsedLast() {
        storeHistory();
        StatsActivity s = openStats();
        // Period 7 is the custom range, which shows the two date buttons.
        pick(s.findViewById(R.id.stats_period), 7);
        assertEquals(View.VISIBLE, s.findViewById(R.id.datePickers).getVisibility());
        pickDate(s, R.id.btnFromDatePicker, 9);
        pickDate(s, R.id.btnToDatePicker, 3);
        // From 9 days ago through 3 days ago, both included.
        assertRange(s, 9, 3);
        pickDate(s, R.id.btnToDatePicker, 12);            // an end before the start: the start moves to that day
        assertRange(s, 12, 12);
        // A one-day range words its summary as a single day.
        assertTrue(text(s, R.id.statsText).startsWith("On "));
        // From stays at 12 while To returns to 3, then From is set past it.
        pickDate(s, R.id.btnToDatePicker, 3);
        pickDate(s, R.id.btnFromDatePicker, 1);           // a start after the end: the end moves to that day
        assertRange(s, 1, 1);
    }

    @Test
    public void workUnitsStartedAtTheSameTimeKeepTheirOrderWhenSorted() {
        WorkUnit a = new WorkUnit(1, 1000, 300, 0, 0, "", "", 0), b = new WorkUnit(2, 1000, 1500, 0, 0, "", "", 0);
        List<WorkUnit> units = new ArrayList<>(Arrays.asList(a, b));
        // Collections.sort is stable, so if compareTo finds the two equal by start, a stays before
        // b.
        Collections.sort(units); // as the day's work-unit table sorts them
        assertEquals(Arrays.asList(a, b), units);
    }

    @Test
    public void weekBeginsOnTheDayChosenInTheSettings() {
        storeHistory();
        StatsActivity s = openStats();
        int[] firstDays = {Calendar.SUNDAY, Calendar.SATURDAY, Calendar.MONDAY};
        for (int first : firstDays) {
            app.putIntPref("week_starts_on", first, true);
            // Choosing another period first makes 4 a change, because a spinner does not report
            // reselecting the same item.
            pick(s.findViewById(R.id.stats_period), 6);
            pick(s.findViewById(R.id.stats_period), 4);
            // back is how many days ago the chosen weekday last fell, 0 if today; the week then
            // runs to back - 6, which may lie in the future.
            int back = 0;
            while (true) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(dayStart(back));
                if (c.get(Calendar.DAY_OF_WEEK) == first) break;
                back++;
            }
            assertEquals("From " + MyApplication.shortDateFormat.format(dayStart(back)), text(s, R.id.btnFromDatePicker));
            assertEquals("To " + MyApplication.shortDateFormat.format(dayStart(back - 6)), text(s, R.id.btnToDatePicker));
            // Switches to the last 30 days before checking which weekend columns are shown.
            pick(s.findViewById(R.id.stats_period), 3);
            // the weekday bars begin with the first day: Saturday and Sunday copies shown at the left edge
            assertEquals(first == Calendar.SATURDAY, s.findViewById(R.id.fakeSaturday).getVisibility() == View.VISIBLE);
            assertEquals(first != Calendar.MONDAY, s.findViewById(R.id.fakeSunday).getVisibility() == View.VISIBLE);
            assertEquals(first == Calendar.MONDAY, s.findViewById(R.id.realSunday).getVisibility() == View.VISIBLE);
        }
    }
}
