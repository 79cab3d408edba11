/*
 * Shows statistics about completed work sessions over a chosen period, optionally narrowed to one
 * project and its direct subprojects. applyPeriod runs on the UI thread and turns three inputs
 * into periodStart and periodEnd: the period code, the shared MyApplication.statsPeriodOffset, and
 * the custom-range overrides. refresh and startLoad then run a LoadTask. Its background loadStats
 * reads sessions and work units from PomodoroDatabase and fills this activity's fields with
 * totals, hourly and weekday figures, trend series, project tallies and an HTML summary.
 * onPostExecute shows the summary and, unless a newer load has begun, calls updateCharts, which
 * builds the charts, lists and buttons from those fields. applyPeriod, loadStats and the display
 * step all lock the activity, so they never run at the same time, and applyPeriod must run before
 * each load because loadStats reads the bounds and currentPeriod.
 */
package com.obneza.pomochallenge;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class StatsActivity extends AppCompatActivity {
    /**
     * Set in onCreate and used as the context for date pickers and note dialogs created inside
     * listeners, where this would refer to the listener object instead of the activity.
     */
    Context activityContext;
    Dialog deleteDialog;
    Dialog editNotesDialog;
    /**
     * HTML summary rebuilt from an empty string on every loadStats run; onPostExecute renders it
     * with Html.fromHtml, so anything appended must stay valid inside the bold and font tags it
     * uses.
     */
    private String statsText;
    /**
     * Weekday names from the day_names array; loadStats builds weekday averages only when it holds
     * exactly seven entries, and updateCharts reads indexes 0 to 6 from it for the bar labels.
     */
    private String[] dayNames;
    /**
     * Average minutes per weekday slot, index 0 to 6, computed in loadStats from the flag totals
     * divided by weekdayCounts; updateCharts turns each value into a label and a pair of bar
     * weights.
     */
    private int[] dayAverages;
    /**
     * Most recent background load; startLoad cancels it when a newer load starts while
     * loadInProgress is still set.
     */
    private LoadTask loadTask;
    ScrollView scrollView;
    /**
     * Largest value in dayAverages. It is the divisor for every weekday bar weight, and while it
     * is 0 updateCharts hides the weekday chart rather than dividing by it.
     */
    private int maxDayAverage;
    TextView pleaseWaitView;
    private GraphicalView chartView;
    /**
     * Date a picker opens on, copied from periodStart or periodEnd when one of the date buttons is
     * tapped.
     */
    private int pickerYear;
    private int pickerMonth;
    private int pickerDay;
    DatePickerDialog fromDatePicker;
    DatePickerDialog toDatePicker;
    /**
     * Highlight colour for the HTML summary: the colour resource string with its first three
     * characters dropped, prefixed with '#', chosen by whether the light theme is active.
     */
    private String emphasisColor;

    /**
     * Start of today in seconds, read again at the start of each load; period day counts, the
     * next-button test and the ongoing-period wording all measure against it.
     */
    private long lastDataTime = 0;
    /**
     * Note for the shown day; filled only when the period covers a single day, notes are enabled,
     * and the stored note has non-blank text.
     */
    private ArrayList<Note> thisDayNotes = new ArrayList<Note>();
    private long earliestStart = 0;
    /**
     * Start of the day, in seconds, of the earliest positive session start with a non-negative
     * duration found at the last database read. It also sets the earliest date the pickers allow
     * and stops backward navigation.
     */
    private long earliestTime = 0;
    /**
     * Start of the day, in seconds, of the latest session start found at the last database read;
     * the next-period button compares it with periodEnd.
     */
    private long latestTime = 0;
    /**
     * Records scanned by loadStats. With a project filter they are not database pomodoros but
     * records built from that project's work units, so the same scan produces project figures.
     */
    private ArrayList<Pomodoro> pomodoros = new ArrayList<Pomodoro>();
    private ArrayList<WorkUnit> workUnits = new ArrayList<WorkUnit>();
    /**
     * Time of the last database read in milliseconds; loads within 60 seconds reuse pomodoros and
     * workUnits unless forced or the project filter changed.
     */
    private long lastLoadTime = 0;
    /**
     * Fractional hours worked in each hour of the day, summed over the whole period; slot 9
     * collects time between 09:00 and 10:00 on every day.
     */
    private float hourMinutes[] = new float[24];
    /**
     * hourMinutes times 100 divided by the number of days in the period; a value of 50 means that
     * on average half of that hour was worked each day.
     */
    private float hourPercents[] = new float[24];
    /**
     * One point per day: the minutes worked that day, keyed by the day's start.
     */
    private TimeSeries trendSeries = new TimeSeries("Trend");
    private boolean showRolling = false;
    /**
     * One point per day holding the rounded average of rollingWindow after that day was shifted
     * in; only drawn when showRolling is set.
     */
    private TimeSeries rollingSeries = new TimeSeries("Rolling average");
    /**
     * Largest single-day total in minutes seen while grouping days. It scales the trend chart's y
     * axis, and while it is 0 the hourly and trend charts stay hidden.
     */
    private int maxSessionMinutes = 0;
    /**
     * Set when a session that began before periodStart runs past it, so hour percentages are still
     * computed when no session lies wholly inside the period.
     */
    private boolean hasPartialPomodoro = false;
    /**
     * True when the period contains the present moment; it picks 'since' wording over 'from ...
     * to' and blocks moving to the next period.
     */
    private boolean isOngoing = false;
    /**
     * Earliest day start, in seconds, on the trend chart. Starting at the current time in
     * milliseconds makes it larger than any seconds value, so the first day found always replaces
     * it.
     */
    private long firstChartTime = System.currentTimeMillis();
    /**
     * Latest day start, in seconds, on the trend chart; the chart is drawn only when it exceeds
     * firstChartTime, which needs at least two distinct days.
     */
    private long lastChartTime = 0;
    /**
     * Raised when a chart is hidden or a period is too short for an average. updateCharts then
     * shows the show-up notice, provided records exist and the period is not empty.
     */
    private boolean showUpNoticeNeeded = false;
    private boolean noSessionsShown = false;
    /**
     * Seconds of in-period completed sessions whose flags include bit 0x100.
     */
    private int flaggedMinutes = 0;

    /**
     * Minutes of the last rollingAverageDays days, oldest first. Each day entry shifts it one
     * place left, so the last slot always holds the newest day.
     */
    ArrayList<Integer> rollingWindow = new ArrayList<Integer>();

    /**
     * Lets the period spinner ignore the callback it fires after setSelection during onCreate.
     */
    private boolean spinnerInitialized = false;

    /**
     * Whole days from periodStart to the start of today, rounded up from seconds; 0 for a period
     * starting today. It chooses between today, yesterday and days-ago text.
     */
    Integer periodDays = 0;
    /**
     * Number of days in the period, computed in loadStats; divisor for averages and hour
     * percentages.
     */
    Integer periodDayCount = 0;
    /**
     * Calendar days of each weekday inside the period, Monday at index 0 through Sunday at index
     * 6, counted by the fill loop in loadStats.
     */
    int weekdayCounts[] = new int[7];
    /**
     * Bounds of the shown period in milliseconds; applyPeriod sets them and loadStats clamps them
     * to the data and to the end of today.
     */
    private long periodStart = 0;


    /**
     * End bound; after loadStats it is always 23:59:59 of its day.
     */
    private long periodEnd = 0;
    /**
     * End, in milliseconds, of the last in-period completed session in list order; with
     * firstStartTime it bounds which work units are tallied.
     */
    private long lastEndTime = 0;
    /**
     * Start, in milliseconds, of the first in-period completed session in list order, or -1 when
     * there is none.
     */
    private long firstStartTime = -1;

    /**
     * Period restored from preferences in onCreate.
     */
    private int savedPeriod = 0;
    /**
     * Period code last applied: 0 since first session, 1 year, 2 month, 3 last 30 days, 4 week, 5
     * last 7 days, 6 single day, 7 custom range.
     */
    private int currentPeriod = 0;


    /**
     * Earliest start in seconds among all completed sessions whatever the period, or -1 until one
     * is seen. It limits backward navigation and the previous-period comparison.
     */
    private long earliestPomodoroStart = -1;
    private long lastPomodoroStart = -1;

    /**
     * Set when the since-first-session period began at 0 and was moved forward to the first
     * session's day.
     */
    boolean startedBeforeData = false;
    /**
     * Completed sessions counted across all loaded records, in or out of the period; more than ten
     * allows the rating request.
     */
    private int sessionCount = 0;

    /**
     * Callbacks from the rolling-average spinner since updateCharts last rebuilt it; the first is
     * ignored because setSelection triggers it.
     */
    private int spinnerChangeCount = 0;
    /**
     * Filter id the cached lists were loaded for; -9999 marks that no filter has been recorded.
     */
    private int loadedFilter = -9999;
    /**
     * Latest start, in seconds, among work units matching the project filter; lets a finished
     * project's period end on its last working day.
     */
    private long latestWorkUnitTime = 0;
    /**
     * Seconds of in-period completed sessions; with a project filter it is rounded to a whole
     * minute before display.
     */
    Integer totalMinutes = 0;
    /**
     * Seconds of completed sessions in the equally long stretch just before periodStart, for the
     * comparison sentence.
     */
    int previousPeriodMinutes = 0;
    /**
     * Spinner position currently applied; reselecting the same position does nothing.
     */
    int selectedPeriod = -1;
    /**
     * True when periodStart and periodEnd share a day key; enables the session list, the day note
     * and single-day wording.
     */
    private boolean isSingleDay = false;

    /**
     * Custom range from the date pickers, in milliseconds. applyPeriod writes the final bounds
     * back here, so the pickers and period 7 always start from the range last shown.
     */
    long periodStartOverride = 0;
    long periodEndOverride = 0;

    /**
     * Project the stats are narrowed to, looked up from MyApplication.statsProjectFilter on every
     * load; null when unfiltered or when that id no longer exists.
     */
    Project filterProject = null;
    /**
     * True only when the filtered project has no subprojects; the project tally table is hidden in
     * that case.
     */
    boolean exactProjectFilter = true;
    /**
     * Keeps the note edit button from opening a second dialog while one is showing; cleared on
     * cancel and dismiss.
     */
    boolean noteDialogOpen = false;
    /**
     * One entry per project with the seconds tallied in the period; parents also carry their
     * children's seconds, with that share recorded in childScore.
     */
    ArrayList<ProjectSortKey> projectTallies = new ArrayList<ProjectSortKey>();
    /**
     * Seconds gained or lost by rounding work units and tally scores; added to the unassigned time
     * when deciding whether a no-project row is shown.
     */
    int roundingDelta = 0;
    /**
     * Work units listed in single-day views; updateCharts later adds generated units for parts of
     * sessions no unit covers.
     */
    ArrayList<WorkUnit> workUnitChanges = new ArrayList<WorkUnit>();
    /**
     * Completed in-period sessions kept for single-day views or periods shorter than 27 hours;
     * updateCharts fills their uncovered gaps with generated units.
     */
    ArrayList<Pomodoro> sessionPomodoros = new ArrayList<Pomodoro>();
    /**
     * Minutes per day, one entry per day of the period including days with no sessions after the
     * fill loop.
     */
    private ArrayList<DayEntry> dayTotals = new ArrayList<DayEntry>();
    /**
     * Set by LoadTask before loadStats and cleared at its end; startLoad and onPostExecute test it
     * to cancel a running load or to skip redrawing stale results.
     */
    boolean loadInProgress = false;
    /**
     * Records which picker changed last, so applyPeriod knows which bound to move when the start
     * falls after the end.
     */
    public boolean useEndPicker = false;

    /**
     * Turns a period code into periodStart and periodEnd in milliseconds, saves the choice, and
     * updates the period label and which navigation controls show. Year, month, week and
     * single-day periods are shifted by MyApplication.statsPeriodOffset units; the others ignore
     * it. It touches views, so it must run on the UI thread, and it is synchronized with loadStats
     * so bounds do not change during a load.
     */
    private synchronized void applyPeriod(int period) {

        Calendar periodCal = null;
        Calendar endCal = null;

        // Default end is now; periods 1, 2, 4, 6 and 7 replace it, while 0, 3 and 5 keep it until
        // loadStats stretches it to the end of today.
        periodEnd = System.currentTimeMillis();
        isOngoing = false;
        Calendar today = null;

        // A UK-locale calendar is tried first; if creating it throws AssertionError the user is
        // told and a US-locale calendar is used instead.
        try {
            today = Calendar.getInstance(Locale.UK);
            today.setTimeInMillis(periodEnd);
        } catch (AssertionError ex) {
            Toast.makeText(this, "Error initializing locale for calendar.", Toast.LENGTH_LONG).show();
            today = Calendar.getInstance(Locale.US);
            today.setTimeInMillis(periodEnd);
        }

        // The custom range is not saved as the preferred period, so only codes 0 to 6 are restored
        // on the next visit.
        if (period != 7) {
            MyApplication.instance.putIntPref("stats-since", period, false);
            MyApplication.instance.statsSince = period;
        }

        if (period == 0) {    // Since first pomodoro
            periodStart = 0;
        } else if(period == 7) {
            // Custom range from the date pickers
            periodEnd = endOfDay(periodEndOverride);
            // The custom start may not precede the first day with data and may not lie after the
            // start of today.
            periodStart = periodStartOverride;
            periodStart = Math.max(periodStart, (earliestTime * 1000));
            if (periodStart > startOfDay(System.currentTimeMillis())) {
                periodStart = startOfDay(System.currentTimeMillis());
            }
        } else {
            periodCal = Calendar.getInstance(Locale.UK);
            periodStart = Math.max(periodStart, (earliestTime * 1000));
            // Year and month come from today; week and single-day periods start from periodCal,
            // which getInstance already set to the current time.
            int year = today.get(Calendar.YEAR);
            int month = today.get(Calendar.MONTH);
            int week = today.get(Calendar.WEEK_OF_YEAR);

            if (period == 1) {  // Current year
                periodCal.set(Calendar.YEAR, year);
                periodCal.set(Calendar.MONTH, Calendar.JANUARY); // for Java, January is the first month which starts at zero;
                periodCal.set(Calendar.DAY_OF_MONTH, 1);
                periodCal.set(Calendar.HOUR_OF_DAY, 0);
                periodCal.set(Calendar.MINUTE, 0);
                periodCal.set(Calendar.SECOND, 0);
                periodCal.set(Calendar.MILLISECOND, 0);
                // Each offset unit moves a whole year; -1 gives the previous calendar year.
                periodCal.add(Calendar.YEAR, MyApplication.statsPeriodOffset);
                endCal = Calendar.getInstance(Locale.UK);
                endCal.setTimeInMillis(periodCal.getTimeInMillis());
                endCal.add(Calendar.YEAR, 1);
                endCal.set(Calendar.HOUR_OF_DAY, 0);
                endCal.set(Calendar.MINUTE, 0);
                // The calendar is lenient, so a second of -1 rolls back past midnight: the first
                // instant of the next year becomes 23:59:59 on the last day of this one.
                endCal.set(Calendar.SECOND, -1);
                endCal.set(Calendar.MILLISECOND, 0);
                periodEnd = endCal.getTimeInMillis();
            }

            if (period == 2) {  // Current month/year
                periodCal.set(Calendar.YEAR, year);
                periodCal.set(Calendar.MONTH, month);
                periodCal.set(Calendar.DAY_OF_MONTH, 1);
                periodCal.set(Calendar.HOUR_OF_DAY, 0);
                periodCal.set(Calendar.MINUTE, 0);
                periodCal.set(Calendar.SECOND, 0);
                periodCal.set(Calendar.MILLISECOND, 0);
                periodCal.add(Calendar.MONTH, MyApplication.statsPeriodOffset);
                endCal = Calendar.getInstance(Locale.UK);
                endCal.setTimeInMillis(periodCal.getTimeInMillis());
                // Same end rule as the year: midnight of the following month, rolled back one
                // second.
                endCal.add(Calendar.MONTH, 1);
                endCal.set(Calendar.HOUR_OF_DAY, 0);
                endCal.set(Calendar.MINUTE, 0);
                endCal.set(Calendar.SECOND, -1);
                endCal.set(Calendar.MILLISECOND, 0);
                periodEnd = endCal.getTimeInMillis();
            }

            if (period == 3) {  // Last 30 days
                periodCal.setTimeInMillis(periodEnd);
                // Today minus 29 days, so the range holds 30 days counting today.
                periodCal.add(Calendar.DAY_OF_YEAR, -29);
                periodCal.set(Calendar.HOUR_OF_DAY, 0);
                periodCal.set(Calendar.MINUTE, 0);
                periodCal.set(Calendar.SECOND, 0);
                periodCal.set(Calendar.MILLISECOND, 0);
            }

            if (period == 4) { // This week
                periodCal.set(Calendar.YEAR, year);
                periodCal.set(Calendar.HOUR_OF_DAY, 0);
                periodCal.set(Calendar.MINUTE, 0);
                periodCal.set(Calendar.SECOND, 0);
                periodCal.set(Calendar.MILLISECOND, 0);
                // Monday is the default; only a Sunday or Saturday setting changes the first day
                // of the week.
                int startingWeekDay = Calendar.MONDAY;
                if(MyApplication.weekStartsOn == Calendar.SUNDAY) {
                    startingWeekDay = Calendar.SUNDAY;
                } else if (MyApplication.weekStartsOn == Calendar.SATURDAY) {
                    startingWeekDay = Calendar.SATURDAY;
                }
                // Walks back one day at a time, at most six steps, until it reaches the configured
                // first weekday.
                while(periodCal.get(Calendar.DAY_OF_WEEK) != startingWeekDay) {
                    periodCal.add(Calendar.DAY_OF_YEAR, -1);
                }

                // Each offset unit moves a full week; 0 keeps the current week.
                periodCal.add(Calendar.DAY_OF_YEAR, MyApplication.statsPeriodOffset * 7);

                endCal = Calendar.getInstance(Locale.UK);
                endCal.setTimeInMillis(periodCal.getTimeInMillis());

                endCal.add(Calendar.DAY_OF_YEAR, 7);

                endCal.set(Calendar.HOUR_OF_DAY, 0);
                endCal.set(Calendar.MINUTE, 0);
                endCal.set(Calendar.SECOND, -1);
                endCal.set(Calendar.MILLISECOND, 0);
                periodEnd = endCal.getTimeInMillis();
            }

            if (period == 5) {  // Last 7 days
                periodCal.setTimeInMillis(periodEnd);
                // Six days back plus today makes seven days.
                periodCal.add(Calendar.DAY_OF_YEAR, -6);
                periodCal.set(Calendar.HOUR_OF_DAY, 0);
                periodCal.set(Calendar.MINUTE, 0);
                periodCal.set(Calendar.SECOND, 0);
                periodCal.set(Calendar.MILLISECOND, 0);
            }

            if (period == 6) {  // Single-day view
                periodCal.setTimeInMillis(periodEnd);
                // In the single-day view the offset counts days, so -1 shows yesterday.
                periodCal.add(Calendar.DAY_OF_YEAR, MyApplication.statsPeriodOffset);
                periodCal.set(Calendar.HOUR_OF_DAY, 0);
                periodCal.set(Calendar.MINUTE, 0);
                periodCal.set(Calendar.SECOND, 0);
                periodCal.set(Calendar.MILLISECOND, 0);

                endCal = Calendar.getInstance(Locale.UK);
                endCal.setTimeInMillis(periodCal.getTimeInMillis());
                endCal.add(Calendar.DAY_OF_YEAR, 1);
                endCal.set(Calendar.HOUR_OF_DAY, 0);
                endCal.set(Calendar.MINUTE, 0);
                endCal.set(Calendar.SECOND, -1);
                endCal.set(Calendar.MILLISECOND, 0);
                periodEnd = endCal.getTimeInMillis();
            }
            // Every period except 0 and 7 takes its start from periodCal here, after its branch
            // positioned it.
            periodStart = periodCal.getTimeInMillis();
        }

        // A start after the end can come from the pickers or the data clamp; the bound not edited
        // last is moved onto the day of the one that was.
        if(periodStart > periodEnd) {
            if(useEndPicker) {
                periodStart = startOfDay(periodEnd);
            } else {
                periodEnd = endOfDay(periodStart);
            }
        }

        // A period may not start in the future; the start is pulled back to the start of today.
        if(periodStart >= System.currentTimeMillis()) {
            periodStart= startOfDay(System.currentTimeMillis());
        }

        // Writing the bounds back keeps the custom range and its buttons in step with whatever
        // period is shown.
        periodStartOverride = periodStart;
        periodEndOverride = periodEnd;

        // For since-first-session the start is 0, so the start picker shows today instead of the
        // epoch.
        if(periodStart == 0) {
            periodStartOverride = startOfDay(System.currentTimeMillis());
        }
        updateDateButtons();
        currentPeriod = period;

        TextView periodText = findViewById(R.id.periodDatetime);

        String dateString = MyApplication.longDateTwoLineFormat.format(periodStart + 5);

        // The label reads 'week starting' plus the date for weeks, month and year for months, the
        // year alone for years, and a two-line date otherwise.
        if(currentPeriod == 4) {
            dateString = getString(R.string.week_starting) + " " + MyApplication.longDateTwoLineFormat.format(periodStart + 5);
        }
        if(currentPeriod == 2) {
            dateString = MyApplication.monthYearFormat.format(periodStart + 5);
        }

        if(currentPeriod == 1) {
            dateString = MyApplication.yearFormat.format(periodStart + 5);
        }

        periodText.setText(dateString);

        // Only show the previous/next buttons for year, month, week and single-day views
        View separator = findViewById(R.id.statControlsSeparator);
        separator.setVisibility(View.GONE);
        ViewGroup controlGroup = findViewById(R.id.periodShift);
        if (period != 1 && period != 2 && period != 4 && period != 6) {
            controlGroup.setVisibility(View.GONE);

        } else {
            controlGroup.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
        }

        controlGroup = findViewById(R.id.datePickers);
        if (period == 7) {
            controlGroup.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
        } else {
            controlGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the filter id globally, reapplies the current period and starts a reload; loadStats
     * sees the changed filter and re-reads the database. An id of -1 clears the filter.
     */
    void applyProjectFilter(int filterID) {
        MyApplication.statsProjectFilter = filterID;
        applyPeriod(currentPeriod);
        refresh();
    }

    /**
     * Load statistics for calculation.
     */
    public synchronized void loadStats(boolean forceLoad) {
        // Runs on the LoadTask background thread and writes fields and strings only, never views.
        // Steps: refresh the cache when needed, clamp periodEnd, reset result fields, scan records
        // for totals, hours and days, fill empty days and count weekdays, build chart series,
        // compose statsText, tally projects, then clear loadInProgress. forceLoad bypasses the
        // 60-second cache.
        long loadStartTime = System.currentTimeMillis();

        // get highlight color
        if (MyApplication.getThemeRes() == R.style.AppLightTheme) {
            // Light and dark themes use different highlight colour resources.
            emphasisColor = "#" + this.getResources().getString(R.color.activity_text_emphasized_light).substring(3);
        } else {
            emphasisColor = "#" + this.getResources().getString(R.color.activity_text_emphasized).substring(3);
        }

        statsText = "";

        // Start of today in seconds, compared later with session starts and the period start.
        lastDataTime = MyApplication.getTodayStartSeconds();
        // Current time in milliseconds; any record starting later than this sets hasFutures for
        // the warning.
        Long oldestTime = System.currentTimeMillis();
        Boolean hasFutures = false;

        filterProject = null;

        // A filter id that no longer matches a project is reset to -1, so this load runs
        // unfiltered.
        if(MyApplication.statsProjectFilter >= 0) {
            filterProject = MyApplication.instance.findProjectById(MyApplication.statsProjectFilter);
            if (filterProject == null) {
                MyApplication.statsProjectFilter = -1;
            }
        }

        // if filtered, detect if is root project or has no subprojects
        ArrayList<Integer> projectFilterIDs = new ArrayList<Integer>();
        // Stays true only if neither the project nor any direct subproject has ongoing status;
        // such a finished project's period then ends on its last working day.
        boolean noFilteredProjectOngoing = true;
        if(filterProject != null) {
            if(filterProject.getStatus() == Project.STATUS_ONGOING) {
                noFilteredProjectOngoing = false;
            }
            // Only direct children are collected, so deeper descendants of the filtered project
            // are not included.
            for(Project child : MyApplication.instance.projects) {
                if(child.getParentID() == filterProject.getID()) {
                    projectFilterIDs.add(child.getID());
                    if(child.getStatus() == Project.STATUS_ONGOING) {
                        noFilteredProjectOngoing = false;
                    }
                }
            }
        }

        PomodoroDatabase db = new PomodoroDatabase(getApplicationContext());

        // The cache is refreshed when forced, after a minute, or when the current filter differs
        // from the one loaded.
        if(forceLoad || (System.currentTimeMillis() - lastLoadTime > 60000) || (MyApplication.statsProjectFilter != loadedFilter)) {
            // Resetting loadedFilter to -9999 makes the next comparison true for any filter value
            // other than -9999, so each refresh re-reads pomodoros and work units.
            loadedFilter = -9999;
            latestWorkUnitTime = 0;
            ArrayList<WorkUnit> projectWorkUnits = new ArrayList<WorkUnit>();

            if(MyApplication.statsProjectFilter != loadedFilter) {
                pomodoros = db.getPomodoros();
                loadedFilter = MyApplication.statsProjectFilter;
                // With a filter the raw work units are kept aside and narrowed below; without one
                // they become workUnits directly.
                if(filterProject != null) {
                    projectWorkUnits = db.getAllWorkUnits();
                } else {
                    workUnits = db.getAllWorkUnits();
                }
            }

            exactProjectFilter = false;

            // A filtered project without direct children counts as an exact filter, which hides
            // the tally table and the 'and its subprojects' wording.
            if(filterProject != null && projectFilterIDs.size() == 0) {
                exactProjectFilter = true;
            }

            if(filterProject != null) {
                workUnits = new ArrayList<WorkUnit>();
                for(WorkUnit unit : projectWorkUnits) {
                    if(unit.getProjectID() == filterProject.getID() || projectFilterIDs.contains(unit.getProjectID())) {
                        workUnits.add(unit);
                    }
                }

                // Convert work units to session records
                pomodoros = new ArrayList<Pomodoro>();
                for(WorkUnit unit : workUnits) {
                    if(unit.getProjectID() == filterProject.getID() || projectFilterIDs.contains(unit.getProjectID())) {
                        if (unit.getTimeStarted() > latestWorkUnitTime) {
                            latestWorkUnitTime = unit.getTimeStarted();
                        }
                        // Each matching work unit becomes a completed session record with the
                        // unit's rounded duration and a day key formatted from its start, so the
                        // rest of the method treats project time like ordinary sessions.
                        Pomodoro sessionRecord = new Pomodoro(
                                unit.getId(),
                                Pomodoro.TYPE_POMODORO,
                                unit.getTimeStarted(),
                                unit.getRoundedDuration(),
                                Pomodoro.RESULT_COMPLETED,
                                0,
                                MyApplication.dayKeyFormat.format(unit.getTimeStarted() * 1000L),
                                "",
                                0);
                        MyApplication.stampPomodoro(sessionRecord);
                        pomodoros.add(sessionRecord);
                    }
                }
            }

            // Clears the global force flag now that the cache is fresh.
            MyApplication.statsForceReload = false;
            lastLoadTime = System.currentTimeMillis();
            earliestTime = -1;
            latestTime = -1;

            // Starts one day past now, in seconds, so any real session start replaces it.
            Long oldestStart = (System.currentTimeMillis() / 1000) + 86400;
            Long newestFinish = -1L;

            if (pomodoros.size() > 0) {
                for (Pomodoro p : pomodoros) {
                    // Get earliest start and latest start, excluding zero values
                    if (p.getTimeStarted() < oldestStart && p.getTimeStarted() > 0 && p.getDuration() >= 0) {
                        oldestStart = p.getTimeStarted();
                    }

                    // Tracks the latest session start, without the duration and zero checks used
                    // for the earliest.
                    if (p.getTimeStarted() > newestFinish) {
                        newestFinish = p.getTimeStarted();
                    }
                }
            }

            // Both bounds are reduced to the start of their day, in seconds; non-positive results
            // below fall back to the current time in seconds.
            earliestTime =  MyApplication.getStartOfDaySeconds(oldestStart * 1000L);
            latestTime =  MyApplication.getStartOfDaySeconds(newestFinish * 1000L);

            // If we didn't identify any earliest/latest times use the present, as
            // we don't yet have any pomodoros logged.
            if (earliestTime <= 0) {
                earliestTime = System.currentTimeMillis() / 1000;
            }
            if (latestTime <= 0) {
                latestTime = System.currentTimeMillis() / 1000;
            }

            long finishTime = System.currentTimeMillis();
        }

        // The period end always covers the whole of its last day.
        periodEnd = endOfDay(periodEnd);

        // Adjust period end based on the last work session of the filtered project
        if(filterProject != null && latestWorkUnitTime > 0 && noFilteredProjectOngoing){
            // The unit's day start plus 93600000 ms (26 hours) lands in the next day; that day's
            // start minus one second is 23:59:59 of the last working day. The end only ever moves
            // earlier.
            long loadedEnd = (MyApplication.getStartOfDaySeconds(MyApplication.getStartOfDaySeconds(latestWorkUnitTime * 1000L) * 1000L + 93600000L)) - 1;
            if(loadedEnd * 1000 < periodEnd) {
                periodEnd = loadedEnd * 1000;
            }
        }

        // A period never extends past the end of today.
        if(periodEnd > (endOfDay(System.currentTimeMillis()))) {
            periodEnd = (endOfDay(System.currentTimeMillis()));
        }

        Long firstStart  = -1L;
        Integer totalSessions = 0;
        totalMinutes = 0;
        int weekdays[] = new int[7];
        weekdayCounts = new int[7];
        ArrayList<String> flaggedDays = new ArrayList<String>();

        hasPartialPomodoro = false;
        int partialHour = 0;
        int partialMin = 0;

        // Every result field is reset before scanning, so figures from the previous load cannot
        // carry into this one.
        dayTotals = new ArrayList<DayEntry>();
        dayAverages = new int[7];

        hourMinutes = new float[24];
        hourPercents = new float[24];
        maxDayAverage = 0;
        trendSeries = new TimeSeries("Trend");
        rollingSeries = new TimeSeries("Rolling average");
        maxSessionMinutes = 0;
        firstChartTime = System.currentTimeMillis();
        lastChartTime = 0;
        showUpNoticeNeeded = false;
        noSessionsShown = false;
        flaggedMinutes = 0;
        periodDays = 0;
        periodDayCount = 0;
        earliestPomodoroStart = -1;
        lastPomodoroStart = -1;
        startedBeforeData = false;
        sessionCount = 0;
        totalMinutes = 0;
        previousPeriodMinutes = 0;

        lastEndTime = 0;
        firstStartTime = -1;


        sessionPomodoros = new ArrayList<Pomodoro>();
        thisDayNotes = new ArrayList<Note>();

        // Days in the period; the hour subtracted before rounding up keeps a day up to an hour
        // longer counted once. Example: Monday 00:00 to Sunday 23:59:59 gives ceil((604799000 -
        // 3600000) / 86400000) = ceil(6.96) = 7.
        periodDayCount = (int)Math.ceil(((periodEnd - periodStart) - 3600000) / (float)86400000);
        // The comparison stretch has the same number of days and ends where this period begins.
        long previousPeriodStart = periodStart - (periodDayCount * 24 * 3600 * 1000L);

        showRolling = false;
        // A rollingAverageDays of 0 turns the rolling line off, and single-day views never show
        // it.
        if(MyApplication.rollingAverageDays > 0) {
            showRolling = true;
        }
        // no rolling avg for single-day view
        if(currentPeriod == 6) {
            showRolling = false;
        }

        // Marks that no day has started yet; grouping stores a DayEntry whenever the day key
        // changes.
        String prevDate = "-";
        int dayMinutes = 0;
        long dayStartTime = 0L;

        // Only completed work sessions add to totals; other records can only raise the future-time
        // warning.
        for (Pomodoro p : pomodoros) {
            if(MyApplication.debugMode) {
                if (p.getDatetime().contains(".")) {
                    DebugLog.log("pomodoro contains a dot!");
                }
            }

            if (p.getType() == Pomodoro.TYPE_POMODORO && p.getResultCode() == Pomodoro.RESULT_COMPLETED) {

                // Track previous period stats
                if (p.getTimeStarted() * 1000L < periodStart && (p.getTimeStarted() * 1000L) >= previousPeriodStart) {
                    previousPeriodMinutes += p.getDuration();
                }

                // Counts every completed session, including ones outside the period.
                sessionCount++;

                if (earliestPomodoroStart > 0) {
                    if (p.getTimeStarted() < earliestPomodoroStart) {
                        earliestPomodoroStart = p.getTimeStarted();
                    }
                } else {      // initialize to first found pomodoro
                    earliestPomodoroStart = p.getTimeStarted();
                }

                // Sessions started before the period
                if ((p.getTimeStarted() * 1000L) < periodStart) {
                    // Split the part inside the period into hourly segments
                    if (((p.getTimeStarted() + p.getDuration()) * 1000L) > periodStart) {
                        // Seconds of the session lying after periodStart. Example: a 1500-second
                        // session starting 600 seconds before the period leaves 900 seconds,
                        // adding 0.25 to hour 0.
                        int firstPartialHour = (int) (((p.getDuration() * 1000) - (periodStart - (p.getTimeStarted() * 1000L))) / 1000L);
                        hasPartialPomodoro = true;
                        // Seconds beyond 7200 go to hour 2 and seconds between 3600 and 7200 to
                        // hour 1, leaving at most 3600 in hour 0.
                        if (firstPartialHour > 7200) {
                            partialMin = firstPartialHour - 7200;
                            firstPartialHour = 7200;
                        }
                        if (firstPartialHour > 3600) {
                            partialHour = firstPartialHour - 3600;
                            firstPartialHour = 3600;
                        }
                        hourMinutes[0] += (firstPartialHour / (float) 3600);
                        hourMinutes[1] += (partialHour / (float) 3600);
                        hourMinutes[2] += (partialMin / (float) 3600);
                    }
                    // Sessions that began before the period never count toward totals, days or
                    // tallies; only their overlap reaches the hourly chart.
                    continue;
                }
            }

            // Records starting at or after periodEnd are skipped entirely.
            if ((p.getTimeStarted() * 1000L) < periodEnd) {

                if ((p.getTimeStarted() * 1000L) > oldestTime) {
                    hasFutures = true;
                }

                // calculate totals for completed work sessions within the period
                if (p.getType() == Pomodoro.TYPE_POMODORO && p.getResultCode() == Pomodoro.RESULT_COMPLETED) {

                    // Earliest in-period start in seconds; it becomes earliestStart, the day the
                    // fill loop starts from when the period begins at 0.
                    if (firstStart > 0) {
                        if (p.getTimeStarted() < firstStart) {
                            firstStart = p.getTimeStarted();
                        }
                    } else {
                        firstStart = p.getTimeStarted();
                    }

                    // Overwritten for each session, so it ends as the end of the last in-period
                    // session in list order.
                    lastEndTime = (p.getTimeStarted() + p.getDuration()) * 1000L;

                    if(firstStartTime == -1) {
                        firstStartTime = p.getTimeStarted() * 1000L;
                    }

                    totalSessions++;
                    totalMinutes += p.getDuration();

                    // In single-day view or for periods under 27 hours, add this pomodoro to the session list
                    if(currentPeriod == 6 || (periodEnd - periodStart) < 27 * 3600000L) {
                        sessionPomodoros.add(p);
                    }

                    // Count flagged time
                    if((p.getFlags() & 0x100) == 0x100) {
                        flaggedMinutes += p.getDuration();
                    }

                    // getMOTD() / 60 is taken as the starting hour; the next three hours wrap past
                    // 23 back to 0, so a session starting in hour 23 spreads into hours 0, 1 and
                    // 2.
                    int firstHour = 0;
                    int secondHour = 0;
                    int thirdHour = 0;
                    int fourthHour = 0;

                    if((p.getMOTD() / 60) > 22) {
                        firstHour = p.getMOTD() / 60;
                        secondHour = 0;
                        thirdHour = 1;
                        fourthHour = 2;
                    } else if ((p.getMOTD() /60) > 21) {
                        firstHour = p.getMOTD() / 60;
                        secondHour = 23;
                        thirdHour = 0;
                        fourthHour = 1;
                    } else {
                        firstHour = p.getMOTD() / 60;
                        secondHour = firstHour + 1;
                        if(secondHour > 22) {
                            thirdHour = 0;
                            fourthHour = 1;
                        }  else if(secondHour > 21) {
                            thirdHour = 23;
                            fourthHour = 0;
                        } else {
                            thirdHour = secondHour + 1;
                            fourthHour = thirdHour + 1;
                        }
                    }

                    // seconds falling into each of the hours
                    int minutesToAdd = 0;
                    int minutesToAdd2 = 0;
                    int minutesToAdd3 = 0;
                    int minutesToAdd4 = 0;

                    // Seconds from the start to the end of its first hour, capped by the duration.
                    // Example: MOTD 650 gives hour 10 and (60 - 50) * 60 = 600 seconds; a
                    // 1500-second session leaves 900 for hour 11.
                    minutesToAdd = (60 - (p.getMOTD() - ((p.getMOTD() / 60) * 60))) * 60;
                    minutesToAdd = Math.min(minutesToAdd, p.getDuration());

                    // The rest of the session spills into later hours, except in a one-day period
                    // where the second hour would wrap to hour 0 of the next day.
                    if((periodDayCount != 1 || secondHour != 0) && (p.getTimeStarted() + minutesToAdd + 60 < lastDataTime || firstHour < 2300)) {
                        // Add remaining time
                        minutesToAdd2 = p.getDuration() - minutesToAdd;

                        // Each later hour takes at most 3600 seconds: a 9000-second remainder
                        // becomes 3600 for the second hour, 3600 for the third and 1800 for the
                        // fourth.
                        if (minutesToAdd2 > 7200) {
                            minutesToAdd4 = minutesToAdd2 - 7200;
                            minutesToAdd2 = 7200;
                        }
                        if (minutesToAdd2 > 3600) {
                            minutesToAdd3 = minutesToAdd2 - 3600;
                            minutesToAdd2 = 3600;
                        }
                    }

                    // In a one-day period time that would run into the next day is dropped:
                    // starting after hour 20 loses the fourth hour's share, after hour 21 the
                    // third as well.
                    if(periodDayCount == 1) {
                        if(firstHour > 20) {
                            minutesToAdd4 = 0;
                        }
                        if(firstHour > 21) {
                            minutesToAdd3 = 0;
                        }
                    }

                    // set hour totals
                    if (firstHour >= 0 && firstHour <= 23) {
                        hourMinutes[firstHour] += (minutesToAdd / (float) 3600);
                        hourMinutes[secondHour] += (minutesToAdd2 / (float) 3600);
                        hourMinutes[thirdHour] += (minutesToAdd3 / (float) 3600);
                        hourMinutes[fourthHour] += (minutesToAdd4 / (float) 3600);
                    } else if(MyApplication.debugBuild) {
                        Log.d("pc_stats", "ERROR############");
                    }

                    // Consecutive records with the same day key are summed into one DayEntry; when
                    // the key changes the previous day is stored. A key that reappears after a
                    // different one starts a separate entry.
                    if (!p.getDatetime().equalsIgnoreCase(prevDate)) {

                        if (!prevDate.equals("-")) {
                            dayTotals.add(new DayEntry(dayStartTime, dayMinutes));
                        }
                        // Day entries hold the day's start in seconds.
                        dayStartTime = MyApplication.startOfDayOf(p.getTimeStarted() * 1000L);


                        // Track range of days for chart
                        if (dayStartTime < firstChartTime) {
                            firstChartTime = dayStartTime;
                        }
                        if (dayStartTime > lastChartTime) {
                            lastChartTime = dayStartTime;
                        }

                        prevDate = p.getDatetime();
                        // Checked before dayMinutes is reset, so it sees the finished day's total.
                        if (dayMinutes > maxSessionMinutes) {
                            maxSessionMinutes = dayMinutes;
                        }
                        dayMinutes = 0;
                    }

                    // Whole minutes, truncated per session: a 1499-second session adds 24.
                    dayMinutes += p.getDuration() / 60;

                    // Per-flag totals
                    if((p.getFlags() & 0x8000) == 0x8000) {
                        weekdays[0] += p.getDuration();
                        if(!flaggedDays.contains(p.getDatetime())) {
                            flaggedDays.add(p.getDatetime());
                        }
                    }

                    if((p.getFlags() & 0x4000) == 0x4000) {
                        weekdays[1] += p.getDuration();
                        if(!flaggedDays.contains(p.getDatetime())) {
                            flaggedDays.add(p.getDatetime());
                        }
                    }

                    if((p.getFlags() & 0x2000) == 0x2000) {
                        weekdays[2] += p.getDuration();
                        if(!flaggedDays.contains(p.getDatetime())) {
                            flaggedDays.add(p.getDatetime());
                        }
                    }

                    if((p.getFlags() & 0x1000) == 0x1000) {
                        weekdays[3] += p.getDuration();
                        if(!flaggedDays.contains(p.getDatetime())) {
                            flaggedDays.add(p.getDatetime());
                        }
                    }

                    if((p.getFlags() & 0x800) == 0x800) {
                        weekdays[4] += p.getDuration();
                        if(!flaggedDays.contains(p.getDatetime())) {
                            flaggedDays.add(p.getDatetime());
                        }
                    }

                    if((p.getFlags() & 0x400) == 0x400) {
                        weekdays[5] += p.getDuration();
                        if(!flaggedDays.contains(p.getDatetime())) {
                            flaggedDays.add(p.getDatetime());
                        }
                    }

                    if((p.getFlags() & 0x200) == 0x200) {
                        weekdays[6] += p.getDuration();
                        if(!flaggedDays.contains(p.getDatetime())) {
                            flaggedDays.add(p.getDatetime());
                        }
                    }
                }
            }
        }

        // Catch last day
        if(dayStartTime > 0) {
            // The loop stores a day only when the next begins, so the final day is added here
            // along with its chart range and maximum.
            dayTotals.add(new DayEntry(dayStartTime, dayMinutes));

            // Track range of days for chart
            if (dayStartTime < firstChartTime) {
                firstChartTime = dayStartTime;
            }
            if (dayStartTime > lastChartTime) {
                lastChartTime = dayStartTime;
            }

            if (dayMinutes > maxSessionMinutes) {
                maxSessionMinutes = dayMinutes;
            }
        }

        // The future-time warning, when raised, opens the summary.
        if (hasFutures) {
            statsText += this.getResources().getString(R.string.times_in_future_warning) + "<br />\n<br />\n-------------------<br />\n<br />\n";
        }

        // Start of the first in-period session's day; used as the fill start and as the filtered
        // period start.
        earliestStart = MyApplication.startOfDayOf(firstStart * 1000L);

        // Adjust period start if it lies before the earliest pomodoro
        if(periodStart < earliestPomodoroStart * 1000) {
            // The range never begins before the data: unfiltered it moves to the first completed
            // session's day, filtered to the first in-period session's day.
            if(filterProject == null) {
                // If period start is zero (i.e. all), mark that we started before the data
                if(periodStart == 0) {
                    startedBeforeData = true;
                }
                periodStart = MyApplication.getStartOfDaySeconds(earliestPomodoroStart * 1000) * 1000;
            } else {
                periodStart = earliestStart * 1000;
            }
        }

        // Fill in days without sessions and count weekdays
        Calendar dayCal = Calendar.getInstance(Locale.getDefault());
        // Walks the period in 12-hour steps; two steps a day visit every calendar day even across
        // 23- or 25-hour days, and prevCalDay keeps a day from being counted twice.
        Long dayCount = earliestStart * 1000;
        if(periodStart > 0) {
            dayCount = periodStart;
        }
        String prevCalDay = "";

        ArrayList<String> dayNumberList = new ArrayList<String>();
        // Day keys of days that already have an entry, so only missing days get a zero entry.
        for(DayEntry d: dayTotals) {
            dayNumberList.add(MyApplication.shortDateFormat.format(d.getTime() * 1000));
        }

        // Only iterate if data exists
        if(firstStart > 0) {
            // With no in-period session this loop does not run, leaving weekdayCounts at zero.
            while (dayCount < periodEnd) {
                String dateKey = MyApplication.shortDateFormat.format(dayCount);

                if(!dateKey.equals(prevCalDay)){
                    dayCal.setTimeInMillis(dayCount);
                    int weekDay = dayCal.get(Calendar.DAY_OF_WEEK);
                    if (!dayNumberList.contains(dateKey)) {
                        dayTotals.add(new DayEntry(MyApplication.startOfDayOf(dayCount), 0));
                        dayNumberList.add(dateKey);
                    }

                    if (weekDay == Calendar.MONDAY) {
                        weekdayCounts[0]++;
                    }
                    if (weekDay == Calendar.TUESDAY) {
                        weekdayCounts[1]++;
                    }
                    if (weekDay == Calendar.WEDNESDAY) {
                        weekdayCounts[2]++;
                    }
                    if (weekDay == Calendar.THURSDAY) {
                        weekdayCounts[3]++;
                    }
                    if (weekDay == Calendar.FRIDAY) {
                        weekdayCounts[4]++;
                    }
                    if (weekDay == Calendar.SATURDAY) {
                        weekdayCounts[5]++;
                    }
                    if (weekDay == Calendar.SUNDAY) {
                        weekdayCounts[6]++;
                    }
                    prevCalDay = dateKey;
                }
                dayCount = dayCount + 43200000;         // advance 12 hours
            }
        }

        // The window always holds rollingAverageDays slots, starting at zero.
        rollingWindow = new ArrayList<Integer>();
        for(int j = 0; j < MyApplication.rollingAverageDays; j++){
            rollingWindow.add(0);
        }
        if (showRolling) {
            // Noon of the period's first day; stepping back whole days from noon lands inside each
            // earlier day even when a day is not 24 hours long.
            long currentDayTime = MyApplication.getStartOfDaySeconds(periodStart) * 1000L + 43200000; // add 12 hours ms

            // Fill the rolling window with the days before the period
            for(int j = 1; j <= rollingWindow.size(); j++) {
                long nextDay = MyApplication.getStartOfDaySeconds(currentDayTime - (j * 24 * 3600 * 1000L));
                // Each slot takes the completed minutes of one day before the period; j = 1 fills
                // the last slot with the day just before the start.
                for (Pomodoro p : pomodoros) {
                    if (p.getType() == Pomodoro.TYPE_POMODORO && p.getResultCode() == Pomodoro.RESULT_COMPLETED &&
                            p.getTimeStarted() >= nextDay && p.getTimeStarted() < nextDay + 86400) {
                        rollingWindow.set(rollingWindow.size() - j, rollingWindow.get(rollingWindow.size() - j) + (p.getDuration() / 60));
                    }
                }
            }
            // Entries are sorted by time only when the rolling line is drawn, because each entry
            // shifts the window and order decides which days are averaged together.
            Collections.sort(dayTotals);

        }

        for(DayEntry d: dayTotals) {
            Long epochTime = d.getTime() * 1000;

            trendSeries.add(new Date(epochTime), d.getMinutes());

            // If rolling average selected, calculate value for current day
            if(showRolling) {
                // Shifting left drops the oldest day before the current day is written into the
                // last slot.
                for(int i = 0; i < (rollingWindow.size() - 1); i++) {
                    rollingWindow.set(i, rollingWindow.get(i+1));
                }
                rollingWindow.set(rollingWindow.size()-1, d.getMinutes());

                // Calculate rolling average of the window
                int windowSum = 0;
                for (int i = 0; i < rollingWindow.size(); i++) {
                    windowSum += rollingWindow.get(i);
                }

                // Example: a three-day window of 20, 30 and 60 minutes sums to 110, and 36.7
                // rounds to 37.
                int windowAverage = Math.round((float) windowSum / (float) rollingWindow.size());
                rollingSeries.add(new Date(epochTime), windowAverage);
            }
            // Filled empty days also widen the chart's date range.
            if(epochTime/1000 < firstChartTime) firstChartTime = epochTime/1000;
            if(epochTime/1000 > lastChartTime) lastChartTime = epochTime/1000;
        }

        // Period start after the last data (future time entries)
        if(lastDataTime < periodStart/1000 && currentPeriod != 6 && filterProject == null) {
            // For unfiltered views other than single day, a period starting after today is pulled
            // back to today's start.
            periodStart = (lastDataTime * 1000);
        }

        isSingleDay = false;
        // Equal day keys for both bounds mark a single-day view; only then is the day's note
        // loaded.
        if(MyApplication.dayKeyFormat.format(periodEnd).equals(MyApplication.dayKeyFormat.format(periodStart))) {
            isSingleDay = true;
            // Try to pull day notes
            if(MyApplication.notesEnabled) {
                Note n = db.getNote(MyApplication.dayKeyFormat.format(periodStart));
                if(n != null && n.getNoteText() != null) {
                    if(!(n.getNoteText()).trim().isEmpty()) {
                        thisDayNotes.add(n);
                    }
                }
            }
        }
        // Example: a period starting three days before today's start gives ceil(259200 / 86400) =
        // 3.
        periodDays = (int)Math.ceil((lastDataTime - (periodStart/1000)) / (float)86400);
        // Recomputed because periodStart may have moved since the first computation.
        periodDayCount = (int)Math.ceil(((periodEnd - periodStart) - 3600000) / (float)86400000);

        // If period end is after now and period start is before now then the period is ongoing
        if(periodEnd > System.currentTimeMillis() - 1000 && periodStart < System.currentTimeMillis()) {
            // The one-second tolerance keeps a period ending this very second counted as ongoing.
            isOngoing = true;
        } else {
            isOngoing = false;
        }

        // Tally state is cleared even when there are no sessions, so updateCharts never shows old
        // rows.
        workUnitChanges = new ArrayList<WorkUnit>();
        roundingDelta = 0;
        projectTallies = new ArrayList<ProjectSortKey>();
        // The summary opens with a preposition chosen by period code and whether it is ongoing,
        // then the highlighted year, month or dates.
        if(totalSessions > 0) {
            if(currentPeriod == 6 || isSingleDay) {
                statsText += this.getString(R.string.statsText_on) + " ";
            } else if ((currentPeriod == 1 || currentPeriod == 2) && isOngoing) {
                statsText += this.getString(R.string.statsText_so_far_in) + " ";
            } else if (currentPeriod == 1 || currentPeriod == 2) {
                statsText += this.getString(R.string.statsText_in) + " ";
            } else if ((currentPeriod == 4 || currentPeriod == 7) && !isOngoing) {
                statsText += this.getString(R.string.statsText_from) + " ";
            } else {
                statsText += this.getString(R.string.statsText_since) + " ";
            }

            if (currentPeriod == 1) {
                statsText += "<b><font color='" + emphasisColor + "'>" + MyApplication.yearFormat.format(periodStart)   + "</font></b>";
            } else if(currentPeriod == 2) {
                statsText += "<b><font color='" + emphasisColor + "'>" + MyApplication.monthYearFormat.format(periodStart)   + "</font></b>";
            } else if(isOngoing || isSingleDay) {
                // Ongoing and single-day periods show the start date and how long ago it was;
                // finished ranges show both dates.
                statsText += "<b><font color='" + emphasisColor + "'>" + MyApplication.longDateSinceFormat.format(periodStart) + "</font></b> (";
                if (periodDays == 0) {
                    statsText += this.getString(R.string.today);
                } else if (periodDays == 1) {
                    statsText += this.getString(R.string.yesterday);
                } else {
                    statsText += this.getString(R.string.days_ago, String.valueOf(periodDays));
                }
                statsText += ")";
            } else {
                statsText += "<b><font color='" + emphasisColor + "'>" + MyApplication.longDateFormat.format(periodStart) + "</font></b>" + " " +
                        this.getString(R.string.statsText_to_inclusive) + " <b><font color='" + emphasisColor + "'>" + MyApplication.longDateFormat.format(periodEnd) +
                        Html.fromHtml(this.getString(R.string.statsText_inclusive)) + "</font></b>";
            }
            // Project totals are rounded to a whole minute and phrased as time worked; unfiltered
            // totals give the session count and the time.
            if(filterProject != null) {
                totalMinutes = roundToWholeMinute(totalMinutes);
                statsText += " " + this.getString(R.string.you_have_worked_on_the_project, emphasisColor, filterProject.getName(),
                        MyApplication.instance.getDurationText(this, totalMinutes),
                        exactProjectFilter ? "" : (" " + this.getString(R.string.and_its_subprojects)));
            } else {
                String session_string = totalSessions.toString() + " " + this.getString(totalSessions != 1 ? R.string.statsText_work_sessions : R.string.statsText_work_session);
                statsText += " " + this.getString(R.string.statsText_you_have_finished_work_sessions, session_string);
                statsText += ", " + this.getString((R.string.statsText_for_a_total_of)) + " " +
                        "<b><font color='" + emphasisColor + "'>" + MyApplication.instance.getDurationText(this, totalMinutes) + "</font></b>";
            }


            // Fixed and finished periods average over all their days. Example: 36000 seconds over
            // 7 days is 5142 by integer division, / 60 is 85.7, rounded to 86 minutes.
            if(currentPeriod == 1 || currentPeriod == 2 || currentPeriod == 4 || currentPeriod == 7 || (!isOngoing)) {    // average per day of the period
                if(periodDayCount > 1) {
                    int average = Math.round(totalMinutes / periodDayCount / 60f);
                    String dayString = isOngoing ? this.getString(R.string.including_today) : "";
                    if(filterProject != null) {
                        statsText += ", " + this.getString(R.string.at_an_average_of, emphasisColor,
                                MyApplication.instance.formatDurationVerbose(this, average * 60, true, false));

                    } else {
                        statsText += ". " + this.getString(R.string.statsText_this_means_on_average, emphasisColor,
                                MyApplication.instance.formatDurationVerbose(this, average * 60, true, false),
                                dayString);
                    }
                }
            } else {                                                                                  // ongoing "since" periods always include today
                // Ongoing since-periods divide by periodDays + 1 so today counts as a day; a
                // period of a day or less asks for the show-up notice instead.
                if (periodDays > 1 && !isSingleDay) {
                    int average = Math.round(totalMinutes / (periodDays + 1) / 60f);
                    if (filterProject != null) {
                        statsText += ", " + this.getString(R.string.at_an_average_of, emphasisColor,
                                MyApplication.instance.formatDurationVerbose(this, average * 60, true, true));

                    } else {
                        statsText += ". " + this.getString(R.string.statsText_this_means_on_average, emphasisColor,
                                MyApplication.instance.formatDurationVerbose(this, average * 60, true, false),
                                this.getString(R.string.including_today));
                    }
                } else {
                    if(currentPeriod != 6) {
                        // If less than two days viewed (including today), show the show-up notice
                        showUpNoticeNeeded  = true;
                    }
                }
            }

            statsText += ".";

            // The comparison needs at least seven days, more than 60 seconds in the preceding
            // stretch, and that stretch must lie inside the data.
            if (periodDayCount >= 7 && previousPeriodMinutes > 60 && (previousPeriodStart >= earliestPomodoroStart * 1000)) {
                statsText += " " + this.getString(R.string.compared_to_the_preceding, String.valueOf(periodDayCount)) + " ";

                // Example: 3300 seconds now against 3000 before gives 0.10, shown as 10 percent
                // more; within 0.02 either way the text stays neutral.
                float previousPeriodDiff = ((float) totalMinutes / (float) previousPeriodMinutes) - 1f;
                // Stay neutral within 2%
                if (Math.abs(previousPeriodDiff) < 0.02f) {
                    statsText += this.getString(R.string.about_the_same_amount_of_time);
                } else {
                    int previousPeriodDiffPercent = Math.round(Math.abs(previousPeriodDiff) * 100);
                    if (previousPeriodDiff > 0) {
                        statsText += this.getString(R.string.more_time, emphasisColor, String.valueOf(previousPeriodDiffPercent));
                    } else {
                        statsText += this.getString(R.string.less_time, emphasisColor, String.valueOf(previousPeriodDiffPercent));
                    }
                }
                statsText += ".";
            }

            // Every known project gets a tally entry, even with no time in the period; empty ones
            // are skipped when rows are drawn.
            for(Project pro: MyApplication.instance.projects) {
                ProjectSortKey sk = new ProjectSortKey();
                sk.projectId = pro.getID();
                sk.parentId = pro.getParentID();
                sk.label = pro.getName();
                sk.roundedDuration = pro.getDuration();
                // A base duration one second short of or past a whole minute snaps to it: 3599
                // becomes 3600 and 3601 becomes 3600.
                int dur = pro.getDuration() % 60;
                if (dur > 58) {
                    sk.roundedDuration =  (pro.getDuration() / 60 + 1) * 60;
                } else if(dur > 0 && dur < 2) {
                    sk.roundedDuration = (pro.getDuration() / 60) * 60;
                }
                projectTallies.add(sk);
            }

            for(WorkUnit unit : workUnits) {
                if(MyApplication.debugMode) {
                    if (unit.getDatetime().contains(".")) {
                        DebugLog.log("workunit contains a dot!");
                    }
                }
                // A unit is tallied when it starts between the first in-period session's start,
                // with one second of slack, and the last session's end, or, with a filter,
                // anywhere inside the period.
                if( ((firstStartTime <= ((unit.getTimeStarted() + 1) * 1000) && (unit.getTimeStarted() * 1000) < lastEndTime)) || (filterProject != null && (periodStart <= ((unit.getTimeStarted() + 1) * 1000) && (unit.getTimeStarted() * 1000) < periodEnd))) {
                    if(isSingleDay) {
                       workUnitChanges.add(unit);
                    }

                    int minutes_to_count = unit.getDuration() / 60;
                    int session_totals = unit.getDuration();
                    String projectName = "na";
                    for(Project pro: MyApplication.instance.projects) {
                        if (pro.getID() == unit.getProjectID()) {
                            projectName = pro.getName();
                        }
                    }

                    // Add the work unit to its project tally
                    for(ProjectSortKey sk : projectTallies) {
                        if (sk.projectId == unit.getProjectID()) {
                            // Tallies use rounded durations; the difference from the raw duration
                            // accumulates in roundingDelta.
                            sk.score += unit.getRoundedDuration();
                            roundingDelta += unit.getRoundedDuration() - unit.getDuration();
                        }
                    }
                    minutes_to_count = unit.getDuration();
                }
            }

            // Each subproject's score is added to its parent, and childScore records that share so
            // the parent's own time can be recovered for percentages.
            for(int j = 0; j < projectTallies.size(); j++) {
                Project project = MyApplication.instance.findProjectById(projectTallies.get(j).projectId);
                if(project != null && project.getParentID() != 0) {
                    // Accumulate subproject tallies onto the parent
                    Project parent = MyApplication.instance.findProjectById(project.getParentID());
                    if (parent != null) {
                        for (int k = 0; k < projectTallies.size(); k++) {
                            if (projectTallies.get(k).projectId == parent.getID()) {
                                projectTallies.get(k).score += projectTallies.get(j).score;
                                projectTallies.get(k).childScore += projectTallies.get(j).score;
                            }
                        }
                    }
                }
            }

            if(totalMinutes > 0 && dayNames.length == 7) {

                // Parse day averages
                dayAverages = new int[7];

                maxDayAverage = 0;
                // Weekday averages in minutes: flag totals divided by how many of that weekday the
                // period holds; slots with no such day stay 0.
                for(int i = 0; i < 7; i++) {
                    dayAverages[i] = 0;
                    if(weekdayCounts[i] > 0) {
                        dayAverages[i] = weekdays[i] / weekdayCounts[i] / 60;
                        if(dayAverages[i] > maxDayAverage) {
                            maxDayAverage = dayAverages[i];
                        }
                    }
                }
            }
        } else {
            // With no sessions the summary says nothing was worked and the show-up notice is
            // suppressed.
            showUpNoticeNeeded = false;
            noSessionsShown = true;
            // A start of 0 means the since-first-session period with no data, so the text says
            // there are no sessions yet.
            if(periodStart == 0) {
                statsText += this.getString(R.string.no_work_sessions_yet);
            } else {
                if(filterProject != null) {
                    statsText += this.getString(R.string.no_work_on_project, emphasisColor, filterProject.resolveName()) + " ";
                } else {
                    statsText += this.getString(R.string.no_work_sessions) + " ";
                }

                if(currentPeriod == 6 || isSingleDay) {
                    statsText += this.getString(R.string.statsText_on).toLowerCase() + " ";
                } else if ((currentPeriod == 1 || currentPeriod == 2) && isOngoing) {
                    statsText += this.getString(R.string.statsText_so_far_in).toLowerCase() + " ";
                } else if (currentPeriod == 1 || currentPeriod == 2) {
                    statsText += this.getString(R.string.statsText_in).toLowerCase() + " ";
                } else if ((currentPeriod == 4 || currentPeriod == 7) && !isOngoing) {
                    statsText += this.getString(R.string.statsText_from).toLowerCase() + " ";
                } else {
                    statsText += this.getString(R.string.statsText_since).toLowerCase() + " ";
                }
                if (currentPeriod == 1) {
                    statsText += "<b><font color='" + emphasisColor + "'>" + MyApplication.yearFormat.format(periodStart)   + "</font></b>";
                } else if(currentPeriod == 2) {
                    statsText += "<b><font color='" + emphasisColor + "'>" + MyApplication.monthYearFormat.format(periodStart)   + "</font></b>";
                } else if(isOngoing || isSingleDay) {
                    statsText += "<b><font color='" + emphasisColor + "'>" + MyApplication.longDateSinceFormat.format(periodStart) + "</font></b> (";
                    if (periodDays == 0) {
                        statsText += this.getString(R.string.today);
                    } else if (periodDays == 1) {
                        statsText += this.getString(R.string.yesterday);
                    } else {
                        statsText += this.getString(R.string.days_ago, String.valueOf(periodDays));
                    }
                    statsText += ")";
                } else {
                    statsText += "<b><font color='" + emphasisColor + "'>" + MyApplication.longDateFormat.format(periodStart) + "</font></b>" + " " +
                            this.getString(R.string.statsText_to_inclusive) + " <b><font color='" + emphasisColor + "'>" + MyApplication.longDateFormat.format(periodEnd) +
                            "</font></b>" + Html.fromHtml(this.getString(R.string.statsText_inclusive));
                }

                statsText += this.getString(R.string.no_stats_to_show);
            }

        }

        // Example: 15 hours in slot 9 over 30 days gives 50 percent.
        if(totalSessions > 0 || hasPartialPomodoro) {
            for (int i = 0; i <= 23; i++) {
                hourPercents[i] = hourMinutes[i] * 100 / (float)periodDayCount;
            }
        }

        // Loading finished
        loadInProgress = false;

    }

    /**
     * Starts a fresh load. A new AsyncTask is created each time because one instance can execute
     * only once, and data older than a minute is marked for re-reading.
     */
    public void startLoad() {
        Long now = System.currentTimeMillis();

        if(now - lastLoadTime > 60000) {           //1 minute
            MyApplication.statsForceReload = true;
        }

        // If thread already running, cancel it
        if(loadTask != null && loadInProgress) {
            // A cancelled AsyncTask does not deliver onPostExecute, so the superseded load never
            // redraws.
            loadTask.cancel(true);
        }

        // The please-wait view replaces the content except for a single-day view with no forced
        // reload and no running load, whose current content stays visible until updateCharts
        // replaces it.
        if(currentPeriod != 6 || MyApplication.statsForceReload || loadInProgress){
            pleaseWaitView.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
        }
        loadTask = new LoadTask();
        loadTask.execute();
    }

    /**
     * Returns 23:59:59.000 of the given time's day: local midnight, plus one day, minus one
     * second.
     */
    public long endOfDay(long todayTimeMilliseconds) {
        Calendar endCal = Calendar.getInstance(Locale.US);
        endCal.setTimeInMillis(todayTimeMilliseconds);
        endCal.set(Calendar.HOUR_OF_DAY, 0);
        endCal.set(Calendar.MINUTE, 0);
        endCal.set(Calendar.SECOND, 0);
        endCal.set(Calendar.MILLISECOND, 0);

        endCal.add(Calendar.DAY_OF_MONTH, 1);   // Advance to next day
        endCal.add(Calendar.SECOND, -1);        // Subtract one second
        return endCal.getTimeInMillis();
    }

    /**
     * Returns local midnight of the given time's day, in milliseconds.
     */
    public long startOfDay(long todayTimeMilliseconds) {
        Calendar endCal = Calendar.getInstance(Locale.US);
        endCal.setTimeInMillis(todayTimeMilliseconds);
        endCal.set(Calendar.HOUR_OF_DAY, 0);
        endCal.set(Calendar.MINUTE, 0);
        endCal.set(Calendar.SECOND, 0);
        endCal.set(Calendar.MILLISECOND, 0);

        endCal.add(Calendar.SECOND, 0);
        return endCal.getTimeInMillis();
    }

    /**
     * Applies any language override and the theme, sets the status bar, builds the header, applies
     * the saved period, wires the navigation, picker and spinner listeners, then starts the first
     * load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(!MyApplication.languageOverride.isEmpty()) {
            MyApplication.instance.applyLocale(MyApplication.languageOverride, this);
        }
        super.onCreate(savedInstanceState);
        WorkUnitChangeView.clickCount = 0;
        MyApplication.refreshStatsPending = Boolean.FALSE;

        int themeRes = MyApplication.getThemeRes();

        setTheme(themeRes);

        // Light themes get a light status bar with dark icons from API 23; other themes clear that
        // flag.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(themeRes == R.style.AppLightTheme && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.activity_bgr_light));
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.headerbar_bgr));
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    View decorView = getWindow().getDecorView();
                    int flags = decorView.getSystemUiVisibility();
                    flags &= (~ View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    getWindow().getDecorView().setSystemUiVisibility(flags);
                }
            }
        }

        setContentView(R.layout.activity_stats);

        activityContext = this;
        // Read once here; loadStats checks its length before building weekday averages.
        dayNames = getResources().getStringArray(R.array.day_names);

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        View headerBar = LayoutInflater.from(this).inflate(R.layout.header_bar, null);
        actionBar.setCustomView(headerBar);
        actionBar.setDisplayShowCustomEnabled(true);

        TextView activityTitle = findViewById(R.id.activityTitle);

        activityTitle.setText(this.getResources().getString(R.string.action_statistics));
        SquareButton btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatsActivity.this.onBackPressed();
            }
        });

        SquareButton btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setVisibility(View.GONE);

        // The saved period is applied before listeners are set, so periodStart and periodEnd exist
        // before the first load.
        savedPeriod = MyApplication.instance.getStatsSince();  // load the choice of user
        applyPeriod(savedPeriod);
        RelativeLayout periodLayout = findViewById(R.id.stats_period_container);
        periodLayout.setVisibility(View.VISIBLE);

        scrollView = findViewById(R.id.stats_scroll);
        pleaseWaitView = findViewById(R.id.stats_please_wait);

        pleaseWaitView.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        Spinner spinner = findViewById(R.id.stats_period);
        // Only positions the spinner actually has are selected; the same assignment records
        // selectedPeriod.
        if(savedPeriod < spinner.getAdapter().getCount()) {
            spinner.setSelection(selectedPeriod = savedPeriod);
        }

        findViewById(R.id.btnFromDatePicker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked date is written into a calendar set from periodStart, so the chosen
                // day keeps that time of day.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(periodStart);
                pickerYear = cal.get(Calendar.YEAR);
                pickerMonth = cal.get(Calendar.MONTH);
                pickerDay = cal.get(Calendar.DAY_OF_MONTH);
                Context pickerContext = activityContext;

                if(MyApplication.isSamsungLegacy()) {
                    pickerContext = new ContextThemeWrapper(activityContext, android.R.style.Theme_Holo_Dialog);
                }
                fromDatePicker = new DatePickerDialog(pickerContext,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                useEndPicker = false;
                                cal.set(Calendar.YEAR, year);
                                cal.set(Calendar.MONTH, month);
                                cal.set(Calendar.DATE, day);
                                periodStartOverride = cal.getTimeInMillis();
                                applyPeriod(currentPeriod);
                                refresh();
                            }
                        }, pickerYear, pickerMonth, pickerDay);
                fromDatePicker.setTitle("");
                fromDatePicker.setCustomTitle(null);

                // Earliest selectable date is the first day with data, unless that is after today
                long minDatePart = earliestTime * 1000;
                Calendar currentDate = Calendar.getInstance();
                currentDate.set(Calendar.HOUR_OF_DAY, 23);
                currentDate.set(Calendar.MINUTE, 59);
                currentDate.set(Calendar.SECOND, 59);
                // If the first data day is after tonight's 23:59:59, the minimum falls back to the
                // start of today so it never exceeds the maximum.
                if(currentDate.getTimeInMillis() <= minDatePart) {
                    minDatePart = MyApplication.startOfDayOf(currentDate.getTimeInMillis()) * 1000;
                }

                fromDatePicker.getDatePicker().setMinDate(minDatePart);
                fromDatePicker.getDatePicker().setMaxDate(currentDate.getTimeInMillis());

                // Before API 22 the calendar view is hidden and only the spinners show.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                    fromDatePicker.getDatePicker().setCalendarViewShown(false);
                }
                Window window = fromDatePicker.getWindow();
                // A created dialog is expected to have a window; requireNonNull throws if it does
                // not.
                Objects.requireNonNull(window);
                window.setBackgroundDrawable(StatsActivity.this.getResources().getDrawable(R.drawable.dimmer_positive_rounded_layout));
                fromDatePicker.show();
            }
        });

        findViewById(R.id.btnToDatePicker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(periodEnd);
                pickerYear = cal.get(Calendar.YEAR);
                pickerMonth = cal.get(Calendar.MONTH);
                pickerDay = cal.get(Calendar.DAY_OF_MONTH);
                Context pickerContext = activityContext;
                if (MyApplication.isSamsungLegacy()) {
                    pickerContext = new ContextThemeWrapper(activityContext, android.R.style.Theme_Holo_Dialog);
                }

                toDatePicker = new DatePickerDialog(pickerContext,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                // Marks the end as edited last, so a start after it is moved to
                                // the end's day.
                                useEndPicker = true;
                                cal.set(Calendar.YEAR, year);
                                cal.set(Calendar.MONTH, month);
                                cal.set(Calendar.DATE, day);

                                periodEndOverride = cal.getTimeInMillis();

                                applyPeriod(currentPeriod);
                                refresh();
                            }
                        }, pickerYear, pickerMonth, pickerDay);

                long minDatePart = earliestTime * 1000;
                Calendar currentDate = Calendar.getInstance();
                currentDate.set(Calendar.HOUR_OF_DAY, 23);
                currentDate.set(Calendar.MINUTE, 59);
                currentDate.set(Calendar.SECOND, 59);
                if(currentDate.getTimeInMillis() <= minDatePart) {
                    minDatePart = MyApplication.startOfDayOf(currentDate.getTimeInMillis()) * 1000;
                }
                toDatePicker.getDatePicker().setMinDate(minDatePart);
                toDatePicker.getDatePicker().setMaxDate(currentDate.getTimeInMillis());
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                    toDatePicker.getDatePicker().setCalendarViewShown(false);
                }
                Window window = toDatePicker.getWindow();
                Objects.requireNonNull(window);
                window.setBackgroundDrawable(StatsActivity.this.getResources().getDrawable(R.drawable.dimmer_positive_rounded_layout));
                toDatePicker.show();
            }
        });

        // Clear the selected filtered project
        findViewById(R.id.btnClearFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyProjectFilter(-1);
            }
        });

        // Go to previous period
        findViewById(R.id.btnPrevPeriod).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Backward is refused once the period starts at or before the first data day, or
                // when earliestTime is negative.
                if(periodStart <= (earliestTime * 1000) || earliestTime < 0) return;
                MyApplication.statsPeriodOffset --;
                applyPeriod(currentPeriod);
                refresh();
            }
        });

        // Go to following period
        findViewById(R.id.btnNextPeriod).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Forward is refused while the period is ongoing or its end falls on a day after
                // today.
                if(MyApplication.startOfDayOf(System.currentTimeMillis()) <= MyApplication.startOfDayOf(periodEnd) -  3601 || isOngoing) return;
                MyApplication.statsPeriodOffset ++;
                applyPeriod(currentPeriod);
                refresh();
            }
        });

        // Change the period type and refresh
        spinnerInitialized = false;
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignore the initial selection
                if(!spinnerInitialized) {
                    spinnerInitialized = true;
                } else {
                    // Reselecting the current entry does nothing.
                    if(position != selectedPeriod) {
                        selectedPeriod = position;

                        // For year, month, week and single-day periods the offset is chosen so the
                        // new period contains the end of the one shown before.
                        if (position == 6 || position == 4  || position == 2 || position == 1) {

                            // Keep the new period around the end of the currently shown one
                            Calendar entryEndDate = Calendar.getInstance();
                            entryEndDate.setTimeInMillis(periodEnd);
                            Calendar today = Calendar.getInstance();
                            today.setTimeInMillis(System.currentTimeMillis());
                            int monthDiff = ((today.get(Calendar.YEAR) - entryEndDate.get(Calendar.YEAR)) * 12) + today.get(Calendar.MONTH) - entryEndDate.get(Calendar.MONTH);
                            int weekDiff = (int) Math.floor((today.getTimeInMillis() - entryEndDate.getTimeInMillis()) / (24 * 7 * 3600 * 1000d));
                            int yearDiff = today.get(Calendar.YEAR) - entryEndDate.get(Calendar.YEAR);

                            if(position == 6) {
                                // Example: an old end at 23:59:59 yesterday with now at 10:00
                                // gives ceil(36001 / 86400) = 1, offset -1, showing yesterday.
                                MyApplication.statsPeriodOffset = -(int) Math.ceil((System.currentTimeMillis() / 1000 - periodEnd / 1000) / 86400f);
                            }
                            else if(position == 4) {
                                // weekDiff counts whole weeks from the old end to now.
                                MyApplication.statsPeriodOffset =  -(weekDiff + 1);
                            }
                            else if(position == 2) {
                                MyApplication.statsPeriodOffset = -monthDiff;
                            } else {
                                MyApplication.statsPeriodOffset = -yearDiff;
                            }

                        } else {
                            // Periods 0, 3, 5 and 7 ignore the offset, so it is reset to 0.
                            MyApplication.statsPeriodOffset = 0;
                        }

                        applyPeriod(position);
                        refresh();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        refresh();
    }

    /**
     * Dialogs still showing are dismissed before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        if (editNotesDialog != null && editNotesDialog.isShowing()) {
            editNotesDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Date pickers are dismissed whenever the activity stops.
     */
    @Override
    protected void onStop(){
        if(fromDatePicker != null && fromDatePicker.isShowing()) fromDatePicker.dismiss();
        if(toDatePicker != null && toDatePicker.isShowing()) toDatePicker.dismiss();
        super.onStop();
    }

    /**
     * Every reload goes through startLoad.
     */
    void refresh() {
        startLoad();
    }

    /**
     * Rounds seconds to a whole minute: 125 becomes 120 and 95 becomes 120.
     */
    int roundToWholeMinute(int sesionDuration) {
        int remainder = sesionDuration % 60;

        if (remainder < 30) {  // round down
            sesionDuration = (sesionDuration / 60) * 60;
        } else if (remainder > 30) {
            sesionDuration = (sesionDuration / 60) * 60 + 60;
        }
        return sesionDuration;
    }

    /**
     * Shows a confirmation whose text is the HTML returned by deleteWorkSession(workUnit, false);
     * confirming calls it with true, calls addWorkSinceBackup(0), forces a database reload and
     * refreshes.
     */
    void showDeleteDialog(WorkUnit workUnit) {
        deleteDialog = new Dialog(this, R.style.CustomDialog);
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteDialog.setContentView(R.layout.dialog_delete_work_session);
        deleteDialog.setCancelable(true);
        deleteDialog.setCanceledOnTouchOutside(true);

        TextView body = deleteDialog.findViewById(R.id.tvAskDeleteWorkSession);
        body.setText(MyApplication.htmlToSpanned(MyApplication.instance.deleteWorkSession(workUnit, false)));

        RelativeLayout dialogBackground = deleteDialog.findViewById(R.id.delete_work_session_dialog_background);
        // Touching the background dismisses the dialog; returning false lets the touch continue.
        dialogBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (deleteDialog != null && deleteDialog.isShowing()) {
                    deleteDialog.dismiss();
                }
                return false;
            }
        });

        Button btnNo = deleteDialog.findViewById(R.id.btnCancelDeleteWorkSession);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (deleteDialog != null && deleteDialog.isShowing()) {
                    deleteDialog.dismiss();
                }
            }
        });

        Button btnOK = deleteDialog.findViewById(R.id.btnConfirmDeleteWorkSession);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (deleteDialog != null && deleteDialog.isShowing()) {
                    deleteDialog.dismiss();
                }
                // The dialog is dismissed before the deletion runs.
                MyApplication.instance.deleteWorkSession(workUnit, true);
                MyApplication.instance.addWorkSinceBackup(0);
                MyApplication.statsForceReload = true;
                refresh();
            }
        });
        deleteDialog.show();
    }



    /**
     * One day on the trend chart: its start in seconds and its minutes.
     */
    private class DayEntry implements Comparable<DayEntry> {
        long time;
        int minutes;

        DayEntry (long time, int minutes) {
            this.time = time;
            this.minutes = minutes;
        }

        /**
         * Orders entries by time, earlier first.
         */
        @Override
        public int compareTo(DayEntry other) {
            if (other.getTime() > getTime()) {
                return -1;
            } else {
                return 1;
            }
        }

        long getTime() {
            return time;
        }

        int getMinutes() {
            return minutes;
        }
    }

    // Computes the stats in the background, then updates the text and charts
    private class LoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Runs off the UI thread; loadStats waits for the activity lock if another load or
         * applyPeriod holds it.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            // Set before loadStats so a newer startLoad can see this task is still working;
            // loadStats clears it at its end.
            loadInProgress = true;
            loadStats(MyApplication.statsForceReload);
            return null;
        }


        /**
         * Runs on the UI thread and takes the activity lock, so it waits while a newer loadStats
         * holds it.
         */
        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // A later load running in the background holds the data until it has finished.
            synchronized (StatsActivity.this) {
                ((TextView) findViewById(R.id.statsText)).setText(Html.fromHtml(statsText));
                // Only update the charts if no more loads are in progress
                if(!loadInProgress) updateCharts();
            }
        }
    }

    /**
     * Builds the screen from the fields loadStats filled: rolling spinner, weekday and hourly
     * bars, trend chart, show-up notice, captions, rating box, single-day work list, project
     * tallies, notes and navigation buttons, then swaps the please-wait view for the content.
     * Called from onPostExecute while holding the activity lock.
     */
    public void updateCharts() {

        ViewGroup byDayChart = findViewById(R.id.byDayChart);
        // Index 2 is kept when no listed value matches the current rolling setting.
        Integer nextDayAverage = 2;
        spinnerChangeCount = 0;

        String[] nextDayAveragesStrings = getResources().getStringArray(R.array.settings_rolling_average_days_strings);
        String[] nextDayAveragesValues = getResources().getStringArray(R.array.settings_rolling_average_days_values);

        // Match rolling average setting to selection
        for(int i = 0; i < nextDayAveragesValues.length; i++) {
            // The spinner position matching the stored rolling-average value is selected.
            if(Integer.parseInt(nextDayAveragesValues[i]) == MyApplication.rollingAverageDays) {
                nextDayAverage = i;
            }
        }

        Spinner spinner = findViewById(R.id.spinner_rolling);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.tiny_spinner_item, nextDayAveragesStrings);
        dataAdapter.setDropDownViewResource(R.layout.custom_tiny_spinner_item);
        spinner.setAdapter(dataAdapter);
        spinner.setSelection(nextDayAverage);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The callback after setSelection is ignored; later choices are saved as a
                // preference and reload.
                spinnerChangeCount ++;
                if(spinnerChangeCount < 2) return;

                MyApplication.rollingAverageDays =  Integer.parseInt(nextDayAveragesValues[position]);

                // Store new value persistently
                MyApplication.instance.putIntPref("rolling_average_days", MyApplication.rollingAverageDays, false);
                refresh();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });


        // The weekday chart needs a positive maximum average, a start before today, and more than
        // one day; labels 7 and 8 repeat Sunday and Saturday for the edge rows.
        if (maxDayAverage > 0 && periodDays > 0 && !isSingleDay) {

            ((TextView) findViewById(R.id.dayLabel_0)).setText(" " + dayNames[0]);
            ((TextView) findViewById(R.id.dayLabel_1)).setText(" " + dayNames[1]);
            ((TextView) findViewById(R.id.dayLabel_2)).setText(" " + dayNames[2]);
            ((TextView) findViewById(R.id.dayLabel_3)).setText(" " + dayNames[3]);
            ((TextView) findViewById(R.id.dayLabel_4)).setText(" " + dayNames[4]);
            ((TextView) findViewById(R.id.dayLabel_5)).setText(" " + dayNames[5]);
            ((TextView) findViewById(R.id.dayLabel_6)).setText(" " + dayNames[6]);
            ((TextView) findViewById(R.id.dayLabel_7)).setText(" " + dayNames[6]);         // For left and right edge
            ((TextView) findViewById(R.id.dayLabel_8)).setText(" " + dayNames[5]);

            ((TextView) findViewById(R.id.dayAverage_0)).setText(Html.fromHtml(formatDuration(dayAverages[0]) + " "));
            ((TextView) findViewById(R.id.dayAverage_1)).setText(Html.fromHtml(formatDuration(dayAverages[1]) + " "));
            ((TextView) findViewById(R.id.dayAverage_2)).setText(Html.fromHtml(formatDuration(dayAverages[2]) + " "));
            ((TextView) findViewById(R.id.dayAverage_3)).setText(Html.fromHtml(formatDuration(dayAverages[3]) + " "));
            ((TextView) findViewById(R.id.dayAverage_4)).setText(Html.fromHtml(formatDuration(dayAverages[4]) + " "));
            ((TextView) findViewById(R.id.dayAverage_5)).setText(Html.fromHtml(formatDuration(dayAverages[5]) + " "));
            ((TextView) findViewById(R.id.dayAverage_6)).setText(Html.fromHtml(formatDuration(dayAverages[6]) + " "));
            ((TextView) findViewById(R.id.dayAverage_7)).setText(Html.fromHtml(formatDuration(dayAverages[6]) + " "));
            ((TextView) findViewById(R.id.dayAverage_8)).setText(Html.fromHtml(formatDuration(dayAverages[5]) + " "));

            // Bar weights for each day
            Float leftValue = (((float) dayAverages[0] / maxDayAverage) * 800);
            // Each bar's two weights sum to 1000; the busiest day puts 800 on its empty view and
            // 200 on its full one. Example: 30 against a maximum of 60 gives 400 and 600.
            Float rightValue = 1000 - leftValue;

            View fullView0 = findViewById(R.id.day_full_0);
            View emptyView0 = findViewById(R.id.day_empty_0);
            fullView0.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, rightValue));
            emptyView0.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, leftValue));

            leftValue = (((float) dayAverages[1] / maxDayAverage) * 800);
            rightValue = 1000 - leftValue;

            View fullView1 = findViewById(R.id.day_full_1);
            View emptyView1 = findViewById(R.id.day_empty_1);
            fullView1.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, rightValue));
            emptyView1.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, leftValue));

            leftValue = (((float) dayAverages[2] / maxDayAverage) * 800);
            rightValue = 1000 - leftValue;

            View fullView2 = findViewById(R.id.day_full_2);
            View emptyView2 = findViewById(R.id.day_empty_2);
            fullView2.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, rightValue));
            emptyView2.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, leftValue));

            leftValue = (((float) dayAverages[3] / maxDayAverage) * 800);
            rightValue = 1000 - leftValue;

            View fullView3 = findViewById(R.id.day_full_3);
            View emptyView3 = findViewById(R.id.day_empty_3);
            fullView3.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, rightValue));
            emptyView3.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, leftValue));

            leftValue = (((float) dayAverages[4] / maxDayAverage) * 800);
            rightValue = 1000 - leftValue;

            View fullView4 = findViewById(R.id.day_full_4);
            View emptyView4 = findViewById(R.id.day_empty_4);
            fullView4.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, rightValue));
            emptyView4.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, leftValue));


            leftValue = (((float) dayAverages[5] / maxDayAverage) * 800);
            rightValue = 1000 - leftValue;

            View fullView5 = findViewById(R.id.day_full_5);
            View emptyView5 = findViewById(R.id.day_empty_5);
            fullView5.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, rightValue));
            emptyView5.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, leftValue));

            // Edge entry repeats the same day
            View fullView8 = findViewById(R.id.day_full_8);
            // Slot 8 reuses the Saturday weights computed just above.
            View emptyView8 = findViewById(R.id.day_empty_8);
            fullView8.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, rightValue));
            emptyView8.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, leftValue));


            leftValue = (((float) dayAverages[6] / maxDayAverage) * 800);
            rightValue = 1000 - leftValue;

            View fullView6 = findViewById(R.id.day_full_6);
            View emptyView6 = findViewById(R.id.day_empty_6);
            fullView6.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, rightValue));
            emptyView6.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, leftValue));


            // Duplicate to end
            View fullView7 = findViewById(R.id.day_full_7);
            // Slot 7 reuses the Sunday weights.
            View emptyView7 = findViewById(R.id.day_empty_7);
            fullView7.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, rightValue));
            emptyView7.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, leftValue));

            TextView tvBarChartExplanation = findViewById(R.id.barChartExplanation);
            String projectText = "";

            if (filterProject != null) {
                projectText = " " + this.getString(R.string.on_project) + " " + filterProject.getName();
                if(!exactProjectFilter) {
                    projectText += " " + this.getString(R.string.and_its_subprojects);
                }
            }

            // Different text if period is from-to or ongoing
            String dateText = "";
            // Finished periods quote both dates; ongoing ones say each day since the start.
            if(!isOngoing) {
                dateText = " " + this.getString(R.string.statsText_from).toLowerCase() + " " + MyApplication.shortDateFormat.format(periodStart) + " " +
                    this.getString(R.string.statsText_to_inclusive) + " " + MyApplication.shortDateFormat.format(periodEnd) + Html.fromHtml(this.getString(R.string.statsText_inclusive));
            } else {
                dateText = " " + this.getString(R.string.each_day_since) + " " + MyApplication.shortDateFormat.format(periodStart);
            }

            tvBarChartExplanation.setText(String.format(getResources().getString(R.string.barChartExplanationNotToday), projectText, dateText));

            RelativeLayout fakeSaturday = findViewById(R.id.fakeSaturday);
            RelativeLayout realSaturday = findViewById(R.id.realSaturday);
            RelativeLayout fakeSunday = findViewById(R.id.fakeSunday);
            RelativeLayout realSunday = findViewById(R.id.realSunday);
            // Adjust days based on the first day of the week
            if(MyApplication.weekStartsOn == Calendar.SATURDAY) {
                // A Saturday start shows both edge copies and hides the real weekend rows; a
                // Sunday start swaps only Sunday; any other start shows the real rows.
                fakeSaturday.setVisibility(View.VISIBLE);
                fakeSunday.setVisibility(View.VISIBLE);
                realSaturday.setVisibility(View.GONE);
                realSunday.setVisibility(View.GONE);
            } else if(MyApplication.weekStartsOn == Calendar.SUNDAY) {
                fakeSaturday.setVisibility(View.GONE);
                realSaturday.setVisibility(View.VISIBLE);
                fakeSunday.setVisibility(View.VISIBLE);
                realSunday.setVisibility(View.GONE);
            } else {
                fakeSaturday.setVisibility(View.GONE);
                realSaturday.setVisibility(View.VISIBLE);
                fakeSunday.setVisibility(View.GONE);
                realSunday.setVisibility(View.VISIBLE);
            }
            byDayChart.setVisibility(View.VISIBLE);
        } else {
            byDayChart.setVisibility(View.GONE);
            // Hiding a chart outside the single-day view asks for the show-up notice.
            if(currentPeriod != 6) {
                showUpNoticeNeeded = true;
            }
        }

        // The filter notice, with its clear button, shows only while a project filter is active.
        RelativeLayout layoutFilterNotice = findViewById(R.id.statsFilterContainer);
        if (filterProject != null) {
            ((TextView) findViewById(R.id.tvFilterProjectName)).setText(filterProject.resolveName());
            layoutFilterNotice.setVisibility(View.VISIBLE);
        } else {
            layoutFilterNotice.setVisibility(View.GONE);
        }

        // Hourly chart
        ViewGroup byHourChart = findViewById(R.id.byHourChart);
        // The hourly chart needs a day with time and either a start before today or a single-day
        // view.
        if (maxSessionMinutes > 0 && (periodDays > 0 || isSingleDay)) {

            for (int i = 0; i <= 23; i++) {
                Float value = hourPercents[i];
                // Percentages are clamped to 0 through 100 so both weights stay non-negative.
                if (value > 100) {
                    value = 100f;
                }
                if (value < 0) {
                    value = 0f;
                }

                Float value2 = 100 - value;
                // Views are found by name, hour_full_0 to hour_full_23, through getIdentifier.
                View viewFull = findViewById(getResources().getIdentifier("hour_full_" + String.valueOf(i), "id", getPackageName()));
                View viewEmpty = findViewById(getResources().getIdentifier("hour_empty_" + String.valueOf(i), "id", getPackageName()));
                viewFull.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, value2));
                viewEmpty.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, value));

            }
            byHourChart.setVisibility(View.VISIBLE);
        } else {
            byHourChart.setVisibility(View.GONE);
            if(currentPeriod != 6) {
                showUpNoticeNeeded = true;
            }
        }

        RelativeLayout workTrendsTitle = findViewById(R.id.workTrendsChartTitle);
        workTrendsTitle.setVisibility(View.GONE);
        TextView tvTrendsChartExplanation = findViewById(R.id.trendsChartExplanation);
        tvTrendsChartExplanation.setVisibility(View.GONE);
        LinearLayout workTrendsChartLayout = findViewById(R.id.workTrendsChartLayout);
        workTrendsChartLayout.setVisibility(View.GONE);
        // The container is emptied so each load adds exactly one chart.
        workTrendsChartLayout.removeAllViews();

        // The trend chart needs at least two distinct days and a view longer than one day.
        if(maxSessionMinutes > 0 && firstChartTime < lastChartTime && periodDays > 0 && !isSingleDay) {

            XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();
            dataSet.addSeries(trendSeries);
            if (showRolling) {
                dataSet.addSeries(rollingSeries);
            }

            XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
            mRenderer.setShowLegend(false);
            mRenderer.setLabelsTextSize(activityContext.getResources().getDisplayMetrics().density * 12f);
            mRenderer.setYLabelsAlign(Paint.Align.LEFT);

            mRenderer.setYLabelsPadding(-mRenderer.getLabelsTextSize() * 0.33f);
            mRenderer.setYLabelsVerticalPadding(-mRenderer.getLabelsTextSize() / 4f);
            mRenderer.setZoomEnabled(false, false);
            mRenderer.setPanEnabled(false, false);
            mRenderer.setPanLimits(new double[] {0.7,0.7,0.7,0.7});

            // The x axis ends 10 percent of the shown span past the earlier of now and periodEnd:
            // a 30-day span gets 3 days of room.
            mRenderer.setXAxisMax(Math.min(System.currentTimeMillis(), periodEnd) + (Math.min(System.currentTimeMillis(), periodEnd) - periodStart) * 0.1);
            // firstChartTime is in seconds, so it is converted to milliseconds.
            mRenderer.setXAxisMin(firstChartTime * 1000);
            // Ten percent headroom above the busiest day.
            mRenderer.setYAxisMax(maxSessionMinutes  * 1.1);
            mRenderer.setYAxisMin(0.0);
            mRenderer.setBackgroundColor(Color.BLACK);
            mRenderer.setApplyBackgroundColor(true);

            XYSeriesRenderer series = new XYSeriesRenderer();

            // With more than 31 points the line is dimmed and drawn with plain points instead of
            // diamonds.
            if(trendSeries.getItemCount() > 31) {
                series.setColor(getResources().getColor(R.color.dimmer_positive));
            } else {
                series.setColor(getResources().getColor(R.color.bright_positive));
            }
            series.setPointStyle(PointStyle.DIAMOND);
            if(trendSeries.getItemCount() > 31) {
                series.setPointStyle(PointStyle.POINT);
            }
            series.setFillPoints(true);
            XYSeriesRenderer.FillOutsideLine seriesPointStyle = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
            seriesPointStyle.setColor(getResources().getColor(R.color.dimmer_positive));
            series.addFillOutsideLine(seriesPointStyle);
            mRenderer.addSeriesRenderer(series);

            if (showRolling) {
                series = new XYSeriesRenderer();
                series.setColor(getResources().getColor(R.color.complete_green));
                series.setPointStyle(PointStyle.POINT);
                series.setFillPoints(true);
                mRenderer.addSeriesRenderer(series);
            }

            // X axis dates are labelled month/day.
            chartView = ChartFactory.getTimeChartView(this, dataSet, mRenderer, "MM/dd");
            workTrendsChartLayout.addView(chartView);
            workTrendsChartLayout.setVisibility(View.VISIBLE);
            workTrendsTitle.setVisibility(View.VISIBLE);
            tvTrendsChartExplanation.setVisibility(View.VISIBLE);
        } else {
            if(currentPeriod != 6) {
                showUpNoticeNeeded = true;
            }
       }

        TextView tvShowUpNotice = findViewById(R.id.tvStatsShowUpNotice);
        // The notice shows only when a section asked for it, records exist, and the period is not
        // empty.
        if(showUpNoticeNeeded && pomodoros.size() > 0 && !noSessionsShown) {
            tvShowUpNotice.setText(this.getResources().getString(R.string.stats_show_up_notice));
            tvShowUpNotice.setVisibility(View.VISIBLE);
        } else {
            tvShowUpNotice.setVisibility(View.GONE);
        }

        TextView tvByHourExplanation = findViewById(R.id.byHourChartExplanation);
        String projectText = "";
        String projectText2 = "";
        String dateText = "";

        // The hourly caption uses two project phrasings; the trend and tally captions reuse
        // projectText.
        if (filterProject != null) {
            projectText = " " + this.getString(R.string.on_project) + " " + filterProject.getName();
            projectText2 = " " + this.getString(R.string.on) + " " + filterProject.getName();
            if(!exactProjectFilter) {
                projectText += " " + this.getString(R.string.and_its_subprojects);
                projectText2 += " " + this.getString(R.string.and_its_subprojects);
            }
        }

        // Set date range text dependent upon whether is single day
        if(isSingleDay) {
            dateText = this.getString(R.string.on) + " " + MyApplication.shortDateFormat.format(periodStart);
        } else {
            if(!isOngoing) {
                dateText = this.getString(R.string.statsText_from).toLowerCase() + " " + MyApplication.shortDateFormat.format(periodStart) + " " +
                        this.getString(R.string.statsText_to_inclusive) + " " + MyApplication.shortDateFormat.format(periodEnd) + Html.fromHtml(this.getString(R.string.statsText_inclusive));
            } else {
                dateText = this.getString(R.string.each_day_since) + " " + MyApplication.shortDateFormat.format(periodStart);
            }
        }

        // The trend caption below rebuilds the date text without the single-day case.
        tvByHourExplanation.setText(String.format(getResources().getString(R.string.byHourChartExplanation), projectText, projectText2, dateText));
        dateText = "";

        if(!isOngoing) {
            dateText = " " + this.getString(R.string.statsText_from).toLowerCase() + " " + MyApplication.shortDateFormat.format(periodStart) + " " +
                    this.getString(R.string.statsText_to_inclusive) + " " + MyApplication.shortDateFormat.format(periodEnd) + Html.fromHtml(this.getString(R.string.statsText_inclusive));
        } else {
            dateText = " " + this.getString(R.string.each_day_since) + " " + MyApplication.shortDateFormat.format(periodStart);
        }


        tvTrendsChartExplanation.setText(String.format(getResources().getString(R.string.trendsChartExplanation), projectText, dateText));
        // The rolling sentence is appended only when the rolling line is drawn.
        if(showRolling && MyApplication.rollingAverageDays > 0) {
            tvTrendsChartExplanation.append(" " + String.format(getResources().getString(R.string.trendsChartRollingExplanation), String.valueOf(MyApplication.rollingAverageDays)));
        }

        // Ask for a rating
        if(sessionCount > 10) {
            // Shown after more than ten completed sessions, more than a day after
            // app.lastDemotion, and until the user opts out.
            long currentTime = System.currentTimeMillis() / 1000;
            MyApplication app = MyApplication.instance;
            if(currentTime - app.lastDemotion > 86400 && !app.isStopPesteringMe()) {
                final ViewGroup rateAppBox = findViewById(R.id.rateAppBox);
                rateAppBox.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.btnRateApp)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both buttons save the opt-out before hiding the box, so it stays hidden
                        // on later visits.
                        MyApplication.instance.putBooleanPref("stop-pestering-me", true, false);
                        MyApplication.instance.stopPesteringMe = true;
                        // If no activity handles the store intent, startActivity throws and the
                        // failure is only logged.
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obneza.pomochallenge"));
                        try {
                            startActivity(goToMarket);
                        } catch (Exception e) {
                            Log.d("pc_", "Activity for Google Play store not found!");
                        }
                        rateAppBox.setVisibility(View.GONE);
                    }
                });

                ((TextView) findViewById(R.id.btnStopPesteringMe)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyApplication.instance.putBooleanPref("stop-pestering-me", true, false);
                        MyApplication.instance.stopPesteringMe = true;
                        rateAppBox.setVisibility(View.GONE);

                        TextView eekSorry = findViewById(R.id.eek_sorry);
                        eekSorry.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        // order and add in pomodoros not represented by a work unit
        if(workUnitChanges.size() > 0) {
            // Work units must be in order for the gap walk below to find gaps in sequence.
            Collections.sort(workUnitChanges);
        }

        ArrayList<WorkUnit> virtualUnitChanges = new ArrayList<WorkUnit>();
        if(sessionPomodoros.size() > 0) {
            for(Pomodoro p: sessionPomodoros) {
                // add a generated work session for each gap in the regular session
                long currentTimeStamp = p.getTimeStarted();
                // currentTimeStamp moves to the end of each unit starting inside the session; any
                // stretch before a unit is a gap. Example: a 1500-second session at t with one
                // 600-second unit at t + 300 gives gaps of 300 and 600 seconds.
                ArrayList<TimeSpan> virtualTimeSpans = new ArrayList<TimeSpan>();

                if (workUnitChanges.size() > 0) {
                    for (WorkUnit unit : workUnitChanges) {
                        if (unit.getTimeStarted() <= (p.getTimeStarted() + p.getDuration()) && unit.getTimeStarted() >= p.getTimeStarted()) {
                            // while work unit contained in session, add time spans
                            if(unit.getTimeStarted() > currentTimeStamp) {
                                virtualTimeSpans.add(new TimeSpan(currentTimeStamp, unit.getTimeStarted()));
                            }
                            currentTimeStamp = unit.getTimeStarted() + unit.getDuration();
                        }
                    }
                }

                if((p.getTimeStarted() + p.getDuration()) > currentTimeStamp) {
                    virtualTimeSpans.add(new TimeSpan(currentTimeStamp, (p.getTimeStarted() + p.getDuration())));
                }

                // Create work units for gaps longer than a minute
                if (virtualTimeSpans.size() > 0) {
                    for (TimeSpan gap : virtualTimeSpans) {
                        if((gap.end - gap.start) > 59) {
                            // Generated units have id -1 and project id 0.
                            virtualUnitChanges.add(MyApplication.instance.stampWorkUnit(new WorkUnit(-1, gap.start, (int) (gap.end - gap.start), 0, 0, "", "", 0)));
                        }
                    }
                }
            }
        }

        // Real and generated units are merged and sorted again.
        workUnitChanges.addAll(virtualUnitChanges);
        Collections.sort(workUnitChanges);
        ViewGroup workUnitsTable = findViewById(R.id.workUnitsChangesTable);
        workUnitsTable.removeAllViews();
        if (workUnitChanges.size() > 0) {
            boolean isAlt = true;
            for(WorkUnit unit: workUnitChanges) {
                // Rows alternate, starting with isAlt false.
                isAlt = !isAlt;
                workUnitsTable.addView(new WorkUnitChangeView(StatsActivity.this, unit, isAlt));
            }
        }

        // Display project rows
        LinearLayout projectTalliesLayout = findViewById(R.id.projectTalliesLayout);
        ViewGroup talliesTable = findViewById(R.id.projectTallies);
        // The tally table hides when nothing was worked, no projects exist, or the filter covers a
        // project with no subprojects.
        if (totalMinutes <= 0 || projectTallies.size() <= 0 || exactProjectFilter) {
            talliesTable.setVisibility(View.GONE);
            projectTalliesLayout.setVisibility(View.GONE);
        } else {
            talliesTable.removeAllViews();

            Collections.sort(projectTallies);
            ArrayList<Double> remainderTest = new ArrayList<Double>();
            ArrayList<Integer> percentTest = new ArrayList<Integer>();
            int allocatedMinutes = 0;
            int preRoundingPercent = 0;      // percent allocated before distributing remainders
            // Largest-remainder rounding: each project's own share, score minus childScore, is
            // floored to a percent and its fraction kept; missing points up to 100 go to the
            // largest fractions. Example: three equal shares floor to 33, and the first gets the
            // spare point.
            for(ProjectSortKey sk: projectTallies) {
                int flooredPercent = (int)Math.floor(((double)(sk.score - sk.childScore) / (double)totalMinutes) * 100);
                double remainder = (((double)(sk.score - sk.childScore) / (double)totalMinutes) * 100) - Math.floor(((double)(sk.score - sk.childScore) / (double)totalMinutes) * 100);
                allocatedMinutes += sk.score - sk.childScore;
                preRoundingPercent += flooredPercent;

                remainderTest.add(remainder);
                percentTest.add(flooredPercent);
            }

            // More than a minute of session time not covered by work units gets its own entry,
            // always last in both lists.
            if((totalMinutes - allocatedMinutes) > 60) {
                int flooredPercent = (int)Math.floor((double)(totalMinutes - allocatedMinutes) / (double)totalMinutes * 100);
                double remainder = ((double)(totalMinutes - allocatedMinutes) / (double)totalMinutes * 100) - Math.floor(((double)(totalMinutes - allocatedMinutes) / (double)totalMinutes) * 100);
                preRoundingPercent += flooredPercent;

                remainderTest.add(remainder);
                percentTest.add(flooredPercent);
            }

            if(percentTest.size() > 0 && remainderTest.size() > 0) {
                // Give the missing percents to the largest remainders
                while(preRoundingPercent < 100) {
                    double topPercent = 0;
                    int topPercentIndex = 0;
                    for(int l = 0; l < remainderTest.size(); l++) {
                        if(remainderTest.get(l) > topPercent) {
                            topPercent = remainderTest.get(l);
                            topPercentIndex = l;
                        }
                    }
                    preRoundingPercent ++;
                    percentTest.set(topPercentIndex, percentTest.get(topPercentIndex) + 1);
                    // Zeroing the used remainder sends the next spare point elsewhere.
                    remainderTest.set(topPercentIndex, 0.0);
                }
            }

            // Add subproject percents to their top-level project
            for(int b = 0; b < projectTallies.size(); b++) {
                // Only top-level projects, parentId 0 or less, receive their children's percents;
                // children keep their own for their indented rows.
                if(!(projectTallies.get(b).parentId > 0)) {
                    for (int c = 0; c < projectTallies.size(); c++) {
                        if (projectTallies.get(c).parentId == projectTallies.get(b).projectId) {
                            percentTest.set(b, percentTest.get(b) + percentTest.get(c));
                        }
                    }
                }
            }




            boolean oddRow = true;
            if(projectTallies.size() > 0) {
                int c = 0;
                while(c < projectTallies.size()) {
                    ProjectSortKey sk = projectTallies.get(c);

                    // Top-level projects with time are listed, each followed by its direct
                    // children with time, indented by 24 density-independent pixels.
                    if(!(sk.parentId > 0) && sk.score != 0) {
                        oddRow = !oddRow;

                        // Add rounding deltas to total
                        roundingDelta += sk.score - roundToWholeMinute(sk.score);
                        sk.score = roundToWholeMinute(sk.score);

                        ProjectTallyView projectTallyView = new ProjectTallyView(StatsActivity.this,
                                sk.projectId, sk.label, formatDuration(sk.score / 60), "<b>" + String.valueOf(percentTest.get(c)) + "</b>%", oddRow, false);
                        talliesTable.addView(projectTallyView);
                        for (int d = 0; d < projectTallies.size(); d++) {
                            if (projectTallies.get(d).score != 0 && projectTallies.get(d).parentId == sk.projectId) {
                                oddRow = !oddRow;

                                roundingDelta += projectTallies.get(d).score - roundToWholeMinute(projectTallies.get(d).score);
                                projectTallies.get(d).score = roundToWholeMinute(projectTallies.get(d).score);

                                ProjectTallyView projectTallyView2 = new ProjectTallyView(StatsActivity.this,
                                        projectTallies.get(d).projectId, projectTallies.get(d).label,
                                        formatDuration(projectTallies.get(d).score / 60), "<b>" + String.valueOf(percentTest.get(d)) + "</b>%", oddRow, true);
                                talliesTable.addView(projectTallyView2);
                                // Indent the subproject name
                                RelativeLayout nameContainer = projectTallyView2.findViewById(R.id.nameContainer);
                                LinearLayout.LayoutParams pp = (LinearLayout.LayoutParams) nameContainer.getLayoutParams();
                                float scale = getResources().getDisplayMetrics().density;
                                int leftMargin = (int)(24 * scale);
                                pp.setMargins(leftMargin, 0, 0,0);
                                nameContainer.setLayoutParams(pp);
                            }
                        }
                    }
                    c++;
                }
            }

            // The unassigned row appears when more than a minute of session time matched no work
            // unit; its percent is the last list entry.
            if((totalMinutes - allocatedMinutes) + roundingDelta > 60) {
                if(totalMinutes - allocatedMinutes > 60) {
                    ProjectTallyView projectTallyView = new ProjectTallyView(StatsActivity.this, -1,
                            getString(R.string.no_project_unknown),
                            formatDuration(roundToWholeMinute(totalMinutes - allocatedMinutes) / 60),
                            "<b>" + String.valueOf(percentTest.get(percentTest.size()-1)) + "</b>%",       // last entry holds the unassigned time
                            !oddRow, false);
                    talliesTable.addView(projectTallyView);
                }
            }
            TextView projectTalliesExplanation = findViewById(R.id.projectTalliesExplanation);

            // The caption names the filter and the range wording, then explains filtered or
            // unfiltered tallies.
            String baseSinceString = getResources().getString(R.string.projectTalliesSince);
            if(filterProject != null) {
                baseSinceString = getResources().getString(R.string.projectTalliesSinceFiltered) + projectText;
            }
            projectTalliesExplanation.setText(baseSinceString);

            if (isSingleDay) {
                projectTalliesExplanation.append(" " + this.getString(R.string.statsText_on).toLowerCase() + " " + MyApplication.shortDateFormat.format(periodStart));
            } else if (!isOngoing) {
                projectTalliesExplanation.append(" " + this.getString(R.string.statsText_from).toLowerCase() + " " + MyApplication.shortDateFormat.format(periodStart) + " " +
                        this.getString(R.string.statsText_to_inclusive).toLowerCase() + " " + MyApplication.shortDateFormat.format(periodEnd) +
                        Html.fromHtml(this.getString(R.string.statsText_inclusive).toLowerCase()));
            } else {
                projectTalliesExplanation.append(" " + this.getString(R.string.statsText_since).toLowerCase() + " " + MyApplication.shortDateFormat.format(periodStart));
            }
            if (filterProject != null) {
                projectTalliesExplanation.append(". " + getResources().getString(R.string.projectTalliesStatsExplanationFiltered));
            } else {
                projectTalliesExplanation.append(". " + getResources().getString(R.string.projectTalliesStatsExplanation));
            }

            talliesTable.setVisibility(View.VISIBLE);
            projectTalliesLayout.setVisibility(View.VISIBLE);
        }

        // Only with notes enabled: the day's note, its edit button, and the show, hide and add
        // links.
        if(MyApplication.notesEnabled) {
            TextView noteTextView = findViewById(R.id.tvThisDayNote);
            boolean notesShowing = false;
            if (thisDayNotes != null && thisDayNotes.size() > 0) {
                noteTextView.setText(thisDayNotes.get(0).getNoteText());
                notesShowing = true;

                ImageButton btnEditNotes = findViewById(R.id.btnEditNotes);
                btnEditNotes.setAlpha(0.33f);
                // The button brightens while pressed; moving more than one button size away or a
                // cancel dims it and abandons the tap. Returning false leaves events for other
                // handlers.
                btnEditNotes.setOnTouchListener(new View.OnTouchListener() {
                    private boolean touchCancelled = false;
                    private Rect localRect;

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // The slop area extends one width and one height beyond each side
                                // of the button.
                                localRect = new Rect(view.getLeft() - view.getWidth(), view.getTop() - view.getHeight(), view.getRight() + view.getWidth(), view.getBottom() + view.getHeight());
                                view.setAlpha(1.0f);
                                touchCancelled = false;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if (!localRect.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY())) {
                                    touchCancelled = true;
                                    view.setAlpha(0.33f);
                                }
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                touchCancelled = true;
                                view.setAlpha(0.33f);
                                break;
                            case MotionEvent.ACTION_UP:
                                // An open dialog or an abandoned tap does nothing on release.
                                if (noteDialogOpen || touchCancelled) {
                                    view.setAlpha(0.33f);
                                    break;
                                }
                                noteDialogOpen = true;
                                // The dialog is built for the shown day, with the time passed in
                                // seconds.
                                editNotesDialog = MyApplication.instance.buildNoteDialog(activityContext, (periodStart + 43200L) / 1000L);
                                editNotesDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        noteDialogOpen = false;
                                    }
                                });
                                editNotesDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // Dismissing reloads so an edited note appears.
                                        noteDialogOpen = false;
                                        refresh();
                                    }
                                });
                                Window dialogWindow = editNotesDialog.getWindow();
                                if (dialogWindow != null) {
                                    dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                                    dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                }
                                editNotesDialog.show();
                                view.setAlpha(0.33f);
                                break;
                        }
                        return false;
                    }
                });
            } else {
                noteTextView.setText("");
            }
            ViewGroup notesContainer = findViewById(R.id.notesContainer);
            notesContainer.setVisibility(View.GONE);
            // Notes show when the user left them visible and a note exists;
            // MyApplication.showDayNotes keeps that choice across refreshes.
            if(MyApplication.showDayNotes && notesShowing) {
                notesContainer.setVisibility(View.VISIBLE);
            }
            TextView tvAddNotes = findViewById(R.id.tvAddNotes);
            tvAddNotes.setTextColor(ContextCompat.getColor(this, R.color.bright_positive));
            tvAddNotes.setVisibility(View.GONE);
            TextView showNotes = findViewById(R.id.tvShowNotes);
            showNotes.setTextColor(ContextCompat.getColor(this, R.color.bright_positive));
            showNotes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyApplication.showDayNotes = true;
                    showNotes.setVisibility(View.GONE);
                    notesContainer.setVisibility(View.VISIBLE);
                }
            });

            // If notes do not exist, offer to add one
            if (!notesShowing) {

                showNotes.setVisibility(View.GONE);
                // The add link shows only while notes are set visible.
                if(MyApplication.showDayNotes) {
                    tvAddNotes.setVisibility(View.VISIBLE);

                    tvAddNotes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            noteDialogOpen = true;
                            editNotesDialog = MyApplication.instance.buildNoteDialog(activityContext, (periodStart + 43200L) / 1000L);
                            editNotesDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    noteDialogOpen = false;
                                }
                            });
                            editNotesDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    noteDialogOpen = false;
                                    refresh();
                                }
                            });
                            Window dialogWindow = editNotesDialog.getWindow();
                            if (dialogWindow != null) {
                                dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                                dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                            editNotesDialog.show();
                        }
                    });
                }
            } else {
                if(!MyApplication.showDayNotes){
                    showNotes.setVisibility(View.VISIBLE);
                }
            }

            TextView tvHideNotes = findViewById(R.id.tvHideNotes);
            tvHideNotes.setTextColor(ContextCompat.getColor(this, R.color.bright_positive));
            tvHideNotes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyApplication.showDayNotes = false;
                    showNotes.setVisibility(View.VISIBLE);
                    notesContainer.setVisibility(View.GONE);
                }
            });
        }


        TextView showWorkOnProjects = findViewById(R.id.tvShowWorkOnProjects);
        showWorkOnProjects.setTextColor(ContextCompat.getColor(this, R.color.bright_positive));
        workUnitsTable.setVisibility(View.GONE);
        // The work list starts hidden behind a link that appears for single-day views with units.
        if(isSingleDay && workUnitChanges.size() > 0) {
            showWorkOnProjects.setVisibility(View.VISIBLE);
        } else {
            showWorkOnProjects.setVisibility(View.GONE);
        }

        showWorkOnProjects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWorkOnProjects.setVisibility(View.GONE);
                workUnitsTable.setVisibility(View.VISIBLE);
            }
        });

        ImageButton btnNext = findViewById(R.id.btnNextPeriod);

        // For year, month, week and custom periods the length is subtracted, so the first test
        // asks whether today begins less than 3601 seconds after the period ends.
        long nonOverlapDays = 0;

        if(currentPeriod == 7 || currentPeriod == 4 || currentPeriod == 2 || currentPeriod == 1) {
            nonOverlapDays  = (periodEnd - periodStart) / 1000;
        }
        // Next hides when the period is ongoing or empty, or when today begins within about an
        // hour of its end and the latest data day is inside it.
        if(((lastDataTime - (periodStart/1000)) - nonOverlapDays) < 3601
                && latestTime * 1000 <= periodEnd  || isOngoing || periodEnd <= periodStart)
        {
            btnNext.setVisibility(View.INVISIBLE);
        } else {
            btnNext.setVisibility(View.VISIBLE);
        }

        ImageButton btnPrev = findViewById(R.id.btnPrevPeriod);
        // Hide back navigation if the period already starts at the first day of data
        long startSecs = MyApplication.getStartOfDaySeconds(earliestPomodoroStart * 1000) ;
        // A start within 82800 seconds (23 hours) of the first session's day start counts as that
        // day, so Previous hides.
        if(Math.abs(periodStart/1000 - startSecs) < 82800 || periodStart <= (earliestTime * 1000) || earliestTime < 0) {
            btnPrev.setVisibility(View.INVISIBLE);
        } else {
            btnPrev.setVisibility(View.VISIBLE);
        }

        pleaseWaitView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        // Each load scrolls back to the top.
        scrollView.setScrollY(0);
    }

    /**
     * Formats minutes as bold hours and minutes: 135 gives 2h 15m.
     */
    public String formatDuration(int minutes) {
        int displayHours = minutes / 60;
        int displayMinutes = (minutes - (displayHours * 60));
        return "<b>" + String.valueOf(displayHours) + "</b>h <b>" + String.valueOf(displayMinutes) + "</b>m";
    }

    /**
     * Shows the current bounds on the custom-range buttons; applyPeriod calls it after the bounds
     * are final.
     */
    public void updateDateButtons() {
            ((Button) findViewById(R.id.btnFromDatePicker)).setText(Html.fromHtml(getResources().getString(R.string.from) + " <b>" +
                    MyApplication.shortDateFormat.format(periodStart) + "</b>"));

            ((Button) findViewById(R.id.btnToDatePicker)).setText(Html.fromHtml(getResources().getString(R.string.to) + " <b>" +
                    MyApplication.shortDateFormat.format(periodEnd) + "</b>"));
    }
}
