/*
 * Acts as the process-wide hub that every screen, service and receiver reaches through the static
 * instance. onCreate reads the stored settings into static mirrors, loads the projects, restores
 * the saved countdown and re-arms its alarms. A countdown then moves from startCountdown, through
 * the alarms handled by AlarmReceiver (actions 1, 2, 5 and 6), to completeCountdown or
 * abortCountdown, which write to PomodoroDatabase and refresh today's figures, the seven-day
 * average and the rank. Every change is told to the screens by local broadcasts. Nearly all
 * settings and flags live in the "settings" preferences, and backups are written, parsed and
 * restored on their own threads, reporting through lastTaskResult and broadcasts.
 */
package com.obneza.pomochallenge;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import standin.ads.Ads;
import standin.analytics.Analytics;

/**
 * The application: holds the settings read from the preferences, the projects, the running
 * countdown and the shared helpers that every screen, service and receiver uses.
 */
public class MyApplication extends Application {

    /**
     * Set first thing in onCreate; the static helpers (getThemeName, setContinuousMode,
     * formatDurationSpanned and others) dereference it, so they must not run before the
     * application object is created.
     */
    public static MyApplication instance;

    static boolean debugBuild = false;
    static boolean debugMode = false;
    static String debugLog = "";
    static final boolean backgroundPanning = true;
    static boolean noobMode = false;
    static boolean labGuyMode = false;

    // settings mirrors
    static String languageOverride = "";
    static boolean refreshRequested = false;
    static boolean lightThemeSupported = true;
    static int weekStartsOn = Calendar.MONDAY;
    static boolean crybabyMode = false;
    static boolean slidersHidden = false;
    static boolean notesEnabled = true;
    static boolean hourAverages = false;
    static boolean reviewNotesHint = true;
    static int prevCustomWorkDuration = 0;
    static int longBreakNoteTapCount = 0;
    static int serviceNoteTapCount = 0;
    /**
     * Filled by customLabelReload in the language chosen by languageOverride, so they change
     * whenever the settings are reloaded.
     */
    static String minuteSingular, minutesPlural, customLabel, defaultLabel;
    static String[] auxMotivationalTexts;
    /**
     * Indexed by Calendar.DAY_OF_WEEK (1 Sunday to 7 Saturday), as DateFormatSymbols.getWeekdays
     * returns them; index 0 is an empty entry.
     */
    static String[] weekdayNames;

    // statistics screen state
    static boolean deleteModeEnabled = false;
    static int statsPeriodOffset = 0;
    static int statsProjectFilter = -1;
    static boolean statsForceReload = false;
    static Boolean refreshStatsPending = Boolean.FALSE;
    static int rollingAverageDays = 7;
    static boolean showDayNotes = false;
    int statsSince = 0;
    boolean stopPesteringMe = false;

    // projects
    static boolean proUnlocked = false;
    static int projectLimit = 5;
    static boolean restrictedFreeMode = false;
    static final String freeRestrictionKey = "free_restriction";
    static boolean hideCompletedProjects = false;
    static boolean hideSuspendedProjects = false;
    static String projectSorting = "";
    static String projectFilter = "";
    static String projectsProjectsFilter = "";
    static boolean projectTalliesFixed = false;
    static Integer limitDialogProjectId = -1;
    /**
     * Replaced as a whole by reloadProjects, so a caller holding the old list keeps a stale
     * snapshot after any project change.
     */
    ArrayList<Project> projects = new ArrayList<>();
    Project defaultProject;
    /**
     * Never null after onCreate: refreshActiveProject falls back to defaultProject.
     */
    Project currentProject;
    /**
     * Stored under "current_active_project"; -1 selects defaultProject.
     */
    int currentActiveProjectId = -1;
    boolean reshowProjectDialog = false;
    /**
     * Keyed and valued by ints; nothing in this class fills it.
     */
    HashMap<Integer, Integer> tagColors = new HashMap<>();

    // hints and screen sections
    static ArrayList<Integer> shownHintIds = new ArrayList<>();
    int ranksSection = 0;
    int projectsSection = 0;

    // date formats
    static SimpleDateFormat dayKeyFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Built by initDateFormats in the current default locale, so they are null until
     * customLabelReload has run once and are rebuilt on every language change.
     */
    static DateFormat localizedDayKeyFormat, shortDateFormat, longDateFormat, longDateSinceFormat,
            longDateTwoLineFormat, monthYearFormat, yearFormat, monthDayFormat, timestampFormat,
            timeFormatHourMinute;

    @Override
    public void onCreate() {
        // The steps below are ordered: instance first so static helpers work, settings before
        // projects, and the projects before refreshActiveProject, which looks the saved ID up in
        // them.
        super.onCreate();
        instance = this;
        // Created before refreshActiveProject so the fallback exists; its name comes from
        // resources in the language active at this moment.
        defaultProject = new Project(-1, getString(R.string.default_project_name), 0, 0, Project.STATUS_ONGOING, 0, 0, 0, 0, 0);
        loadSettings();
        reloadProjects();
        refreshActiveProject();
        SharedPreferences p = getPrefs();
        // loadSettings defaults notes_since_time to now when it is absent, so storing it here
        // fixes the start of note counting at the first run instead of moving it on every start.
        if (!p.contains("notes_since_time")) putLongPref("notes_since_time", notesSinceTime, false);
        promotionChanceNoticeToday = p.getBoolean("promotion-chance-notice-today", false);
        promotionMotivationNoticeToday = p.getBoolean("promotion-motivation-notice-today", false);
        // Runs after the two notice flags are read, because on a new day it clears them again.
        refreshDayFlags();
        // Consent below version 3 (including 0 for never asked) makes the timer screen show the
        // consent panel on its next resume.
        privacyNoticePending = agreedPrivacy < 3;
        initBilling();
        initAnalytics();
        initAds();
        // the running countdown and the schedule: their alarms are armed again (a countdown whose time ran out
        // while the program was gone is completed by its end alarm)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.countdown_channel_name),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // The channel must exist before any countdown notification is posted;
        // restoreCountdownState must finish before the alarms below are armed from its stamps.
        restoreCountdownState();
        // A missing or unreadable schedule gives null, which hasPendingSchedule treats as no
        // schedule.
        activeSchedule = scheduleFromJson(p.getString("schedule", null));
        currentDay = dayNumber();
        // Counts every stored work session from time 0 on; Math.max turns a -1 busy result into 0.
        completedWorkSessions = Math.max(0, new PomodoroDatabase(this).countPomodorosBetween(0L, Long.MAX_VALUE));
        // A countdown that survived the restart gets its alarms, notification, ticking and service
        // back; one whose time has already run out is completed by the end alarm, which is armed
        // in the past and fires at once.
        if (countdownState.type != -1) {
            scheduleCountdownAlarms();
            updateCountdownNotification(true);
            updateTickingState();
            startCountdownService();
        }
        // The first schedule check runs a minute after start; scheduleReminderAlarms disarms
        // action 6 when no schedule is active.
        scheduleReminderAlarms(60000);
        refreshTodayPomodoros();
        refreshSevenDayAverage();
    }

    /**
     * Every setting and flag of the program shares this one private file.
     */
    SharedPreferences getPrefs() {
        return getSharedPreferences("settings", MODE_PRIVATE);
    }

    /**
     * The put helpers write with apply, which updates the in-memory preferences at once and the
     * file later; reload true re-reads every setting, including the language and date formats, so
     * pass false for plain flags.
     */
    void putBooleanPref(String key, boolean value, boolean reload) {
        getPrefs().edit().putBoolean(key, value).apply();
        if (reload) loadSettings();
    }

    void putIntPref(String key, int value, boolean reload) {
        getPrefs().edit().putInt(key, value).apply();
        if (reload) loadSettings();
    }

    void putStringPref(String key, String value, boolean reload) {
        getPrefs().edit().putString(key, value).apply();
        if (reload) loadSettings();
    }

    void putLongPref(String key, long value, boolean reload) {
        getPrefs().edit().putLong(key, value).apply();
        if (reload) loadSettings();
    }

    /** Reads every stored setting into its static or field. */
    void loadSettings() {
        SharedPreferences p = getPrefs();
        debugMode = p.getBoolean("dmde", false);
        languageOverride = p.getString("language_override", "");
        weekStartsOn = p.getInt("week_starts_on", Calendar.MONDAY);
        crybabyMode = p.getBoolean("settings_crybaby", false);
        notesEnabled = p.getBoolean("enable_notes", true);
        hourAverages = p.getBoolean("hour_averages", false);
        prevCustomWorkDuration = p.getInt("prev_custom_work_duration", 0);
        rollingAverageDays = p.getInt("rolling_average_days", 7);
        statsSince = p.getInt("stats-since", 0);
        stopPesteringMe = p.getBoolean("stop-pestering-me", false);
        // Defaults to true, so a first start is in restricted free mode with a project limit of 3
        // until the key is written.
        restrictedFreeMode = p.getBoolean(freeRestrictionKey, true);
        hideCompletedProjects = p.getBoolean("hide_completed_projects", false);
        hideSuspendedProjects = p.getBoolean("hide_suspended_projects", false);
        // The default is the first entry of the sorting array, read in the language active now.
        projectSorting = p.getString("setting-project-sorting", getResources().getStringArray(R.array.settings_project_sorting)[0]);
        projectFilter = p.getString("project_filter", "");
        projectsProjectsFilter = p.getString("projects_projects_filter", "");
        projectTalliesFixed = p.getBoolean("project_tallies_fixed", false);
        projectsSection = p.getInt("projects_section", 0);
        currentActiveProjectId = p.getInt("current_active_project", -1);
        shownHintIds = new ArrayList<>();
        // The list is stored as comma-separated IDs with a trailing comma (see saveHints), so
        // split leaves empty pieces that are skipped; a piece that is not a number throws
        // NumberFormatException.
        for (String id : p.getString("shown_hints", "").split(",")) {
            if (!id.isEmpty()) shownHintIds.add(Integer.parseInt(id));
        }
        // Switches the language and rebuilds the labels and date formats, so the string arrays
        // read just below come out in that language.
        customLabelReload();
        // the countdown
        pendingBreak = p.getString("pending_break", "none");
        continuousMode = p.getBoolean("continuous_mode", false);
        promised = p.getBoolean("promised", false);
        overtimeStep = p.getInt("settings_overtime_step", 5);
        lateFinish = p.getBoolean("late_finish", false);
        batteryOptimizationNotice = p.getBoolean("battery_optimization_notice", false);
        useService = p.getBoolean("settings_useservice", false);
        noOngoingNotification = p.getBoolean("settings_noongoing_2", false);
        muted = p.getBoolean("muted", false);
        notificationSoundsType = p.getInt("settings_notification_sounds_type", 0);
        notificationSoundsThrough = p.getInt("settings_notification_sounds_through", 0);
        notificationCustomUri = p.getString("settings_notification_custom_uri", null);
        notificationCustomTitle = p.getString("settings_notification_custom_title", null);
        screenMode = p.getInt("screen_during_countdowns", 100);
        keepScreenOn = p.getBoolean("settings_keepscreenon", false);
        dimScreen = p.getBoolean("dim_screen", false);
        oledMode = p.getBoolean("settings_enableoledmode", false);
        respondedOledOffer = p.getBoolean("responded_oled_offer", false);
        startMessages = getResources().getStringArray(R.array.countdown_start_messages);
        idleMessages = getResources().getStringArray(R.array.countdown_idle_messages);
        // backups, pro mode, privacy and ranks
        lastBackupTime = p.getLong("last_backup", 0);
        workSinceBackup = p.getInt("work_since_backup", 0);
        backupInvalidated = p.getBoolean("backup_invalidated", false);
        remindedAboutBackups = p.getBoolean("settings_reminded_about_backups", false);
        uploadBackupsTo = p.getString("settings_default_upload", "");
        lastDemotion = p.getLong("last_demotion", 0);
        agreedPrivacy = p.getInt("agreedPrivacy", 0);
        allowedAnalytics = p.getBoolean("allowed_analytics", false);
        personalizedAds = p.getBoolean("personalized_ads", false);
        // Epoch seconds, matching the time stamps stored with sessions.
        notesSinceTime = p.getLong("notes_since_time", System.currentTimeMillis() / 1000L);
        // Last because the limit depends on restrictedFreeMode read above.
        updateProjectLimit();
    }

    void sendLocal(String action) {
        sendLocal(new Intent(action));
    }

    void sendLocal(Intent intent) {
        // Local broadcasts reach only receivers registered in this process through
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    String getVersionName() {
        try {
            // Returns an empty string when the package cannot be found.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // ---- themes, language and labels

    static String getThemeName() {
        String[] themes = instance.getResources().getStringArray(R.array.settings_theme);
        return instance.getPrefs().getString("settings_theme", themes[0]);
    }

    static int getThemeRes() {
        String[] themes = instance.getResources().getStringArray(R.array.settings_theme);
        // The second entry of settings_theme selects the light theme; any other value, or light
        // theme support turned off, gives the dark one.
        if (lightThemeSupported && getThemeName().equals(themes[1])) return R.style.AppLightTheme;
        return R.style.AppTheme;
    }

    /** Switches to the language of the code, or back to the system's for an empty code. */
    void applyLocale(String code, Context context) {
        // An empty code follows the device's locale through the system resources, since the
        // application's own configuration may already carry an override.
        Locale locale = code.isEmpty() ? Resources.getSystem().getConfiguration().locale : new Locale(code);
        Locale.setDefault(locale);
        // Both the given context's resources and the application's are updated, so strings read
        // from either come out in the same language.
        for (Resources res : new Resources[] { context.getResources(), getResources() }) {
            Configuration config = new Configuration(res.getConfiguration());
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    /** Switches to the chosen language and reloads the labels, message pools and date formats in it. */
    void customLabelReload() {
        // Runs first so every string and array read below, and the formats built by
        // initDateFormats from Locale.getDefault(), use the chosen language.
        applyLocale(languageOverride, this);
        minuteSingular = getString(R.string.minute_singular);
        minutesPlural = getString(R.string.minutes_plural);
        customLabel = getString(R.string.custom_label);
        defaultLabel = getString(R.string.default_label);
        auxMotivationalTexts = getResources().getStringArray(R.array.aux_motivational_texts);
        weekdayNames = new DateFormatSymbols(Locale.getDefault()).getWeekdays();
        initDateFormats();
    }

    String getLocalizedString(int stringRes) {
        return getResources().getString(stringRes);
    }

    String getRandomLocalizedString(int arrayRes) {
        return pickRandomString(getResources().getStringArray(arrayRes));
    }

    String pickRandomString(String[] pool) {
        // A new Random per call; an empty pool makes nextInt throw IllegalArgumentException.
        return pool[new Random().nextInt(pool.length)];
    }

    static Spanned htmlToSpanned(String html) {
        // From Android N the legacy flag keeps the old single-argument behaviour, which is used
        // below N.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(html);
    }

    /** Old Samsung devices on Android 5 crash in the material date picker. */
    static boolean isSamsungLegacy() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    // ---- dates and durations

    static void initDateFormats() {
        // Rebuilt on every language change; callers must read the static fields again rather than
        // keep references to the old formats.
        Locale l = Locale.getDefault();
        localizedDayKeyFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, l);
        shortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, l);
        longDateFormat = DateFormat.getDateInstance(DateFormat.LONG, l);
        longDateSinceFormat = DateFormat.getDateInstance(DateFormat.LONG, l);
        // The quoted newline splits the weekday and the date over two lines.
        longDateTwoLineFormat = new SimpleDateFormat("EEEE'\n'd MMMM yyyy", l);
        monthYearFormat = new SimpleDateFormat("MMMM yyyy", l);
        yearFormat = new SimpleDateFormat("yyyy", l);
        monthDayFormat = new SimpleDateFormat("d MMM", l);
        timestampFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, l);
        timeFormatHourMinute = new SimpleDateFormat("HH:mm", l);
    }

    /** Local midnight of the day holding the time, in seconds. */
    static long startOfDayOf(long millis) {
        // Uses the device time zone; the result is seconds although the argument is milliseconds,
        // e.g. 10:30 local time gives the local midnight before it divided by 1000.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000L;
    }

    static long getStartOfDaySeconds(long millis) {
        return startOfDayOf(millis);
    }

    static long getTodayStartSeconds() {
        return startOfDayOf(System.currentTimeMillis());
    }

    /** The weekday bit (Monday 0x8000 down to Sunday 0x200) and the minute of day of a start time. */
    static int[] computeWeekFlags(long startSeconds) {
        // Seconds are turned back into milliseconds because Calendar works in milliseconds.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startSeconds * 1000L);
        int day = c.get(Calendar.DAY_OF_WEEK);
        // Monday is 2 in Calendar, so Monday shifts by 0 to 0x8000, Tuesday to 0x4000 and Saturday
        // (7) by 5 to 0x400; Sunday (1) would need a negative shift and gets 0x200 directly, so
        // the seven bits fill 0xFE00.
        int flag = day == Calendar.SUNDAY ? 0x200 : 0x8000 >> (day - Calendar.MONDAY);
        return new int[] { flag, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) };
    }

    /** A day key of the old dotted form (d.M.yyyy) in the current form, or null. */
    static String reformatDate(String oldDate) {
        try {
            SimpleDateFormat old = new SimpleDateFormat("d.M.yyyy", Locale.US);
            // Non-lenient parsing rejects a day of 32 or a month of 13 instead of rolling it into
            // the next month, so such keys give null.
            old.setLenient(false);
            return dayKeyFormat.format(old.parse(oldDate));
        } catch (ParseException e) {
            return null;
        }
    }

    static String formatDurationSpanned(int seconds) {
        return instance.formatDurationHtmlStyled(seconds);
    }

    /** Hours and minutes with the numbers in bold, e.g. "<b>1</b>h <b>25</b>m". */
    String formatDurationHtmlStyled(int seconds) {
        // Whole minutes, truncated: 5100 seconds gives 85 minutes, shown as <b>1</b>h <b>25</b>m;
        // 59 seconds gives <b>0</b>m.
        int minutes = seconds / 60;
        if (minutes < 60) return "<b>" + minutes + "</b>m";
        return "<b>" + (minutes / 60) + "</b>h <b>" + (minutes % 60) + "</b>m";
    }

    CharSequence formatDurationMarkup(int seconds, boolean withSeconds) {
        String text = formatDurationHtmlStyled(seconds);
        // The seconds are added on top of the truncated minutes, e.g. 5130 seconds gives 1h 25m
        // 30s.
        if (withSeconds) text += " <b>" + (seconds % 60) + "</b>s";
        return htmlToSpanned(text);
    }

    /** Words, e.g. "1 hour 25 minutes"; rounded to whole minutes unless withMinutes is false. */
    String formatDurationVerbose(Context context, int seconds, boolean withMinutes, boolean roundUp) {
        // roundUp turns any part minute into a whole one: 61 seconds gives 2 minutes with it and 1
        // without.
        int minutes = roundUp ? (seconds + 59) / 60 : seconds / 60;
        int hours = minutes / 60;
        Resources res = context.getResources();
        String text = "";
        if (hours > 0) text = res.getQuantityString(R.plurals.hours, hours, hours);
        // Minutes are shown when not a whole hour or when there are no hours, so 3600 seconds
        // gives only the hours and 0 seconds gives "0 minutes"; with withMinutes false and under
        // an hour the text stays empty.
        if (withMinutes && (minutes % 60 > 0 || hours == 0)) {
            text += (text.isEmpty() ? "" : " ") + res.getQuantityString(R.plurals.minutes, minutes % 60, minutes % 60);
        }
        return text;
    }

    String getDurationText(Context context, int seconds) {
        return formatDurationVerbose(context, seconds, true, false);
    }

    // ---- projects

    void reloadProjects() {
        // Opens a new database helper for each call, as the rest of the class does; the list
        // includes every stored project whatever its status.
        projects = new PomodoroDatabase(this).getProjects();
    }

    Project findProjectById(int id) {
        // Linear search over the cached list; null when the ID is absent, which callers turn into
        // defaultProject.
        for (Project p : projects) {
            if (p.getID() == id) return p;
        }
        return null;
    }

    boolean hasChildProjects(Project project) {
        for (Project p : projects) {
            // A project listed as its own parent does not count as having a child.
            if (p.getParentID() == project.getID() && p.getID() != project.getID()) return true;
        }
        return false;
    }

    /** Points currentProject at the selected project, or the default one, and tells the screens. */
    void refreshActiveProject() {
        putIntPref("current_active_project", currentActiveProjectId, false); // read again at the next start
        Project p = findProjectById(currentActiveProjectId);
        // A saved ID whose project was deleted falls back to defaultProject without clearing the
        // stored ID.
        currentProject = p != null ? p : defaultProject;
        sendLocal("com.obneza.pomochallenge.current-active-project-changed");
    }

    void saveProjectFilters() {
        // Both filters go in one edit so they are written together.
        getPrefs().edit().putString("project_filter", projectFilter)
                .putString("projects_projects_filter", projectsProjectsFilter).apply();
    }

    /** The dialog that names the first project; the new project becomes the current one. */
    Dialog buildProjectNameDialog(final Context context) {
        // The dialog uses the given context so it gets that screen's window; the database calls
        // use it too.
        final Dialog dialog = new Dialog(context, R.style.darkDialogBreakChoice);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_dark_project_name);
        final EditText name = dialog.findViewById(R.id.etProjectName);
        dialog.findViewById(R.id.btnSaveProjectName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long now = System.currentTimeMillis() / 1000L;
                // The name is trimmed before storing; created time and last activity are both now,
                // in seconds.
                int id = (int) new PomodoroDatabase(context).addProject(
                        new Project(-1, name.getText().toString().trim(), now, 0, Project.STATUS_ONGOING, 0, now, 0, 0, 0));
                reloadProjects();
                // Only a positive ID is taken as a stored project; the list is reloaded before, so
                // refreshActiveProject finds the new project.
                if (id > 0) {
                    currentActiveProjectId = id;
                    refreshActiveProject();
                }
                dialog.dismiss();
            }
        });
        return dialog;
    }

    // ---- notes and hints

    /** The editor of the note of the day that holds the given time (seconds). */
    Dialog buildNoteDialog(final Context context, long epochSeconds) {
        // The key is the local day in the yyyy-MM-dd form, the same form stampPomodoro writes, so
        // notes and sessions of a day share it.
        final String dayKey = dayKeyFormat.format(epochSeconds * 1000L);
        final Dialog dialog = new Dialog(context, R.style.darkDialogBreakChoice);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_dark_note);
        ((TextView) dialog.findViewById(R.id.tvNoteDate)).setText(localizedDayKeyFormat.format(epochSeconds * 1000L));
        final EditText text = dialog.findViewById(R.id.etNote);
        Note note = new PomodoroDatabase(context).getNote(dayKey);
        // An existing note is loaded for editing; saving writes type 0, now as last activity and
        // an empty misc, whatever the loaded note had.
        if (note != null) text.setText(note.getNoteText());
        dialog.findViewById(R.id.btnSaveNote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PomodoroDatabase(context).saveNote(new Note(dayKey, text.getText().toString(), 0,
                        System.currentTimeMillis() / 1000L, ""));
                dialog.dismiss();
            }
        });
        return dialog;
    }

    void saveHints() {
        // Each ID is followed by a comma, including the last; loadSettings skips the empty piece
        // this leaves.
        StringBuilder ids = new StringBuilder();
        for (Integer id : shownHintIds) ids.append(id).append(',');
        getPrefs().edit().putString("shown_hints", ids.toString()).apply();
    }

    int getStatsSince() {
        return statsSince;
    }

    boolean isStopPesteringMe() {
        return stopPesteringMe;
    }

    // ---------------------------------------------------------------- the countdown
    // Preference keys of its own: "countdown_state" (JSON), "pending_break", "pending_units_from" /
    // "pending_units_until" (the last completed work session, for voiding it), "continuous_mode", "muted",
    // "schedule" (JSON).

    // ---------------------------------------------------------------- countdown state

    /** The one running countdown (type -1 none, 0 work, 1 long break, 2 short break). Never replaced: its
     *  fields are reset instead, so every reference to it stays valid. */
    static final CurrentCountdownState countdownState = new CurrentCountdownState();
    /** Set when completion of the running countdown starts; cleared when the next one starts, so the timer
     *  ticks and the end alarm that still see no time left do not complete it again. */
    static boolean countdownCompleting;
    static boolean runningStateHidden = false;
    static boolean noticesDuringCountdown = false;
    static String[] startMessages;
    static String[] idleMessages;

    static final int NOTIFICATION_ID = 641397285;
    static final int ALMOST_COMPLETE_NOTIFICATION_ID = 641397286;
    static final int SCHEDULE_REMINDER_NOTIFICATION_ID = 641397287;
    static final String NOTIFICATION_CHANNEL = "countdown";

    private String pendingBreak = "none";
    /** Work units of the session just completed, not yet written to the database. */
    private ArrayList<WorkUnit> pendingUnits;
    /** When the last countdown ended or was stopped (ms), for the schedule reminders. */
    private long lastCountdownEnd;

    /**
     * Resets the shared object in place, so every holder of countdownState sees the change; the
     * new random ID tells the next countdown apart from the previous one.
     */
    private static void clearCountdownState() {
        CurrentCountdownState s = countdownState;
        s.type = -1;
        s.duration = -1;
        s.time_started = -1;
        s.time_started_elapsed_realtime = -1;
        s.ID = UUID.randomUUID().toString();
        s.workUnits = new ArrayList<>();
        s.activeConditions = new ArrayList<>();
    }

    // ---------------------------------------------------------------- lifecycle

    /** Starts a countdown of the type, with the current project's own length when it has one. No-op while
     *  a countdown runs. */
    void startCountdown(int type) {
        CurrentCountdownState s = countdownState;
        // Starting while one runs is ignored, so callers must abort or complete first;
        // completeCountdown relies on this by ending the countdown before starting the next.
        if (s.type != -1) return;
        Project p = currentProject;
        // The project's own lengths apply only to a real (non-default) project that is ongoing,
        // and only for a length above 0; otherwise the setting is used, e.g. 25 minutes of work.
        boolean own = p != null && p.getID() != -1 && p.getStatus() == Project.STATUS_ONGOING;
        int minutes;
        if (type == 0) minutes = own && p.getWorkUnitLength() > 0 ? p.getWorkUnitLength() : getPomodoroMinutes();
        else if (type == 1) minutes = own && p.getLongBreakLength() > 0 ? p.getLongBreakLength() : getLongBreakMinutes();
        else minutes = own && p.getShortBreakLength() > 0 ? p.getShortBreakLength() : getShortBreakMinutes();
        // Clears the previous state and units before the new values are set, so no unit of an
        // earlier session leaks into this one.
        clearCountdownState();
        s.type = type;
        // Duration is kept in seconds: 25 minutes becomes 1500.
        s.duration = minutes * 60;
        s.time_started = System.currentTimeMillis() / 1000L;
        // The second stamp is on the elapsed-time clock, which a change of the wall clock does not
        // move; the end alarm and countdownClock use it.
        s.time_started_elapsed_realtime = SystemClock.elapsedRealtime() / 1000L;
        // Cleared here so the new countdown can be completed; completeCountdown sets it to block a
        // second completion.
        countdownCompleting = false;
        // Must follow setting the type, because startWorkUnit does nothing unless the running type
        // is work.
        if (type == 0) startWorkUnit();
        // Saved before the alarms are armed so a restart right after this point restores the
        // countdown.
        saveCountdownState();
        scheduleCountdownAlarms();
        // A started countdown answers the schedule reminder, so its notification goes away.
        NotificationManagerCompat.from(this).cancel(SCHEDULE_REMINDER_NOTIFICATION_ID);
        updateCountdownNotification(true);
        updateTickingState();
        startCountdownService();
        sendLocal(new Intent("com.obneza.pomochallenge.countdown-started").putExtra("countdown-type", type));
    }

    private void startCountdownService() {
        // Only when the per-second service setting is on; otherwise the once-a-minute alarm keeps
        // the notification current.
        if (!useService) return;
        try {
            startService(new Intent(this, CountdownService.class));
        } catch (IllegalStateException e) { // app in the background (API 26+): the alarms still end it
            Log.w("pc_service", "countdown service not started", e);
        }
    }

    /** The running countdown is over: records it, sets the pending break after work, tells the screens,
     *  and in continuous mode (pro) starts the next one. */
    void completeCountdown() {
        CurrentCountdownState s = countdownState;
        // Both checks block a second completion: by the end alarm after a timer tick already
        // completed it, or after abort.
        if (s.type == -1 || countdownCompleting) return;
        countdownCompleting = true;
        int type = s.type;
        // The nominal end in wall-clock seconds; the work units are cut at it even when completion
        // runs late.
        long end = s.time_started + s.duration;
        if (-s.getTimeLeft() > 60) { // completed more than a minute late: the alarm or service was held back
            lateFinish = true;
            putBooleanPref("late_finish", true, false);
        }
        if (type == 0) {
            // A completed session is stored with its full set duration, not the time that actually
            // passed.
            new PomodoroDatabase(this).addPomodoro(stampPomodoro(new Pomodoro(0, 0, s.time_started, s.duration,
                    Pomodoro.RESULT_COMPLETED, 0, "", "", 0)));
            // countdownClock can lie past the end when completion comes late, so the earlier of
            // the two closes the open unit.
            closeLastWorkUnit(Math.min(countdownClock(), end));
            // The units are held back in pendingUnits, with their time span stored so
            // discardPendingWorkUnits can still remove them after they are written.
            pendingUnits = s.workUnits;
            putLongPref("pending_units_from", s.time_started, false);
            putLongPref("pending_units_until", end, false);
            // With an interval of 4, counts 1, 2 and 3 give a short break, and the fourth gives a
            // long one and resets the count to 0.
            int sinceLongBreak = getPrefs().getInt("since-long-break", 0) + 1;
            boolean longBreak = sinceLongBreak >= getLongBreakInterval();
            putIntPref("since-long-break", longBreak ? 0 : sinceLongBreak, false);
            setPendingBreak(longBreak ? "long" : "short");
            completedWorkSessions++;
            addWorkSinceBackup(s.duration);
            finishWorkUnit();
        }
        // Clears the state before the notices below, so the screens told by the broadcast see no
        // running countdown.
        endCountdown();
        refreshTodayPomodoros();
        refreshSevenDayAverage();
        startAchievementsService();
        postNotification(NOTIFICATION_ID, R.drawable.ic_complete,
                getString(type == 0 ? R.string.pomodoro_complete : R.string.countdown_break_over),
                getString(R.string.countdown_tap_to_continue), false);
        if (isCompleteSoundEnabled()) {
            if (type == 0) playPomodoroSound();
            else playBreakSound(false);
        }
        if (isVibrateOnComplete()) vibrateLong();
        // The wake lock turns the screen on and releases itself after 10 seconds.
        if (isTurnScreenOn()) {
            ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "pomochallenge:complete").acquire(10000);
        }
        sendLocal(new Intent("com.obneza.pomochallenge.countdown-complete").putExtra("countdown-type", type));
        // Runs last: startCountdown needs the state cleared by endCountdown and would otherwise
        // ignore the call.
        if (proUnlocked && continuousMode) {
            if (type != 0) {
                startCountdown(0);
            } else {
                // The pending break chosen above is used and then cleared, since continuous mode
                // takes it at once instead of waiting for the user's choice.
                int next = getPendingBreak().equals("long") ? 1 : 2;
                setPendingBreak("none");
                startCountdown(next);
            }
        }
    }

    /** Stops the running countdown; false when none runs. silent (before a restore or wipe of the data)
     *  records nothing; otherwise a forfeited work session of a minute or more is stored as aborted, or as
     *  partial from Pomodoro.CUTOFF_PARTIAL on; under a minute it is void and nothing is stored. Its work
     *  units are dropped. */
    boolean abortCountdown(boolean silent) {
        CurrentCountdownState s = countdownState;
        if (s.type == -1) return false;
        // Elapsed time capped at the duration: with 1500 seconds set and 300 left, 1200; a late
        // abort with time past the end still gives 1500.
        long elapsed = Math.min(s.duration, s.duration - s.getTimeLeft());
        // Under 60 seconds of work nothing is stored; a silent abort stores nothing whatever the
        // time.
        if (!silent && s.type == 0 && elapsed >= 60) {
            new PomodoroDatabase(this).addPomodoro(stampPomodoro(new Pomodoro(0, 0, s.time_started, (int) elapsed,
                    elapsed >= Pomodoro.CUTOFF_PARTIAL ? Pomodoro.RESULT_PARTIAL : Pomodoro.RESULT_ABORTED,
                    0, "", "", 0)));
        }
        // The units of an aborted session are never moved to pendingUnits, so clearing the state
        // drops them.
        endCountdown();
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        sendLocal("com.obneza.pomochallenge.countdown-aborted");
        return true;
    }

    private void endCountdown() {
        // Order matters: the state is cleared first so scheduleCountdownAlarms disarms every
        // countdown alarm and updateTickingState stops the ticking.
        clearCountdownState();
        // Wall-clock milliseconds; not stored, so after a restart it is 0 and the schedule
        // reminder counts from the period's start.
        lastCountdownEnd = System.currentTimeMillis();
        scheduleCountdownAlarms();
        updateTickingState();
        // The cleared state is saved so a restart does not bring the ended countdown back.
        saveCountdownState();
        NotificationManagerCompat.from(this).cancel(ALMOST_COMPLETE_NOTIFICATION_ID);
    }

    void saveCountdownState() {
        CurrentCountdownState s = countdownState;
        try {
            // Each unit becomes a compact array of start, duration and project ID, the order
            // restoreCountdownState reads back.
            JSONArray units = new JSONArray();
            for (WorkUnit u : s.workUnits) {
                units.put(new JSONArray().put(u.getTimeStarted()).put(u.getDuration()).put(u.getProjectID()));
            }
            JSONObject o = new JSONObject().put("type", s.type).put("duration", s.duration)
                    .put("started", s.time_started).put("startedElapsed", s.time_started_elapsed_realtime)
                    .put("boot", System.currentTimeMillis() - SystemClock.elapsedRealtime()).put("id", s.ID)
                    .put("conditions", new JSONArray(s.activeConditions)).put("units", units);
            // Stored without reloading the settings, as this runs on every unit change.
            putStringPref("countdown_state", o.toString(), false);
        } catch (JSONException e) {
            Log.w("pc_countdown", "countdown state not saved", e);
        }
    }

    /** Reads the saved countdown back. After a reboot the elapsed-time clock starts again from 0, so the
     *  start stamp on that clock is rebased on the wall-clock start. */
    private void restoreCountdownState() {
        clearCountdownState();
        countdownCompleting = false;
        // No saved state means no countdown; the state was cleared just above.
        String json = getPrefs().getString("countdown_state", null);
        if (json == null) return;
        CurrentCountdownState s = countdownState;
        try {
            JSONObject o = new JSONObject(json);
            s.type = o.getInt("type");
            s.duration = o.getInt("duration");
            s.time_started = o.getLong("started");
            s.time_started_elapsed_realtime = o.getLong("startedElapsed");
            s.ID = o.getString("id");
            JSONArray conditions = o.getJSONArray("conditions");
            for (int i = 0; i < conditions.length(); i++) s.activeConditions.add(conditions.getInt(i));
            JSONArray units = o.getJSONArray("units");
            for (int i = 0; i < units.length(); i++) {
                JSONArray u = units.getJSONArray(i);
                // Units are rebuilt with ID -1 and stamped again, since only start, duration and
                // project were saved.
                s.workUnits.add(stampWorkUnit(new WorkUnit(-1, u.getLong(0), u.getInt(1), u.getInt(2), 0, "", "", 0)));
            }
            // The boot time is computed the same way as when it was saved; the 60-second margin
            // absorbs the drift between the two clocks.
            long boot = System.currentTimeMillis() - SystemClock.elapsedRealtime();
            if (s.type != -1 && boot - o.getLong("boot") > 60000) { // booted again since it was saved
                // The elapsed-clock start is set so that the time passed since the wall-clock
                // start is the same on the new clock: started at wall 1000 s, now at wall 1300 s
                // with 50 s since boot, it becomes 50 - 300 = -250, which may well be negative.
                s.time_started_elapsed_realtime = SystemClock.elapsedRealtime() / 1000L
                        - (System.currentTimeMillis() / 1000L - s.time_started);
                saveCountdownState();
            }
        } catch (JSONException e) {
            Log.w("pc_countdown", "saved countdown state unreadable", e);
            // A damaged save is discarded so no half-read countdown runs.
            clearCountdownState();
        }
    }

    /** "short" or "long" while a completed work session waits for the break choice, else "none". */
    String getPendingBreak() {
        return pendingBreak;
    }

    void setPendingBreak(String pendingBreak) {
        // Stored at once so the break choice survives a restart.
        this.pendingBreak = pendingBreak;
        putStringPref("pending_break", pendingBreak, false);
    }

    // ---------------------------------------------------------------- continuous mode, overtime, warnings

    static boolean continuousMode;
    static boolean promised;
    /** Minutes added by the overtime button (pref "settings_overtime_step", which Settings writes with it). */
    static int overtimeStep = 5;
    static boolean lateFinish;
    static boolean batteryOptimizationNotice;
    static boolean warningsSeen;
    static boolean warningButtonShown;

    static void setContinuousMode(boolean on) {
        // The static mirror and the stored value are changed together.
        continuousMode = on;
        instance.putBooleanPref("continuous_mode", on, false);
    }

    boolean canScheduleExactAlarms() {
        // Exact alarms need no permission before Android S.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ((AlarmManager) getSystemService(ALARM_SERVICE)).canScheduleExactAlarms();
    }

    boolean notificationsAllowed() {
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    // ---------------------------------------------------------------- alarms

    /** Per-second notification updates by CountdownService instead of the once-a-minute alarm. */
    static boolean useService;

    private PendingIntent alarmIntent(int action) {
        Intent intent = new Intent(this, AlarmReceiver.class).putExtra("perform_action", action);
        // The action is also the request code, so each action has its own PendingIntent: arming
        // again replaces only that alarm and cancel matches it alone.
        return PendingIntent.getBroadcast(this, action, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Arms the AlarmReceiver action at the elapsed-time clock's time (ms); exact when allowed and asked. */
    private void armAlarm(int action, long atElapsedMillis, boolean exact) {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Elapsed-time alarms are not moved by changes of the wall clock, and they wake the
        // device.
        int type = AlarmManager.ELAPSED_REALTIME_WAKEUP;
        // Before Android M there is no idle variant; from M on an exact alarm is used only when
        // allowed, else an inexact one that still fires during idle.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (exact) am.setExact(type, atElapsedMillis, alarmIntent(action));
            else am.set(type, atElapsedMillis, alarmIntent(action));
        } else if (exact && canScheduleExactAlarms()) {
            am.setExactAndAllowWhileIdle(type, atElapsedMillis, alarmIntent(action));
        } else {
            am.setAndAllowWhileIdle(type, atElapsedMillis, alarmIntent(action));
        }
    }

    private void disarmAlarm(int action) {
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(alarmIntent(action));
    }

    /** (Re)arms the alarms of the running countdown from its stamps and duration: the end (action 1), the
     *  next notification update on a whole minute of time left unless the service runs (action 2), and the
     *  almost-complete alarm (action 5). Cancels them when no countdown runs. */
    void scheduleCountdownAlarms() {
        CurrentCountdownState s = countdownState;
        // With no countdown all three alarms are cancelled, which endCountdown relies on.
        if (s.type == -1) {
            disarmAlarm(1);
            disarmAlarm(2);
            disarmAlarm(5);
            return;
        }
        // The end in elapsed milliseconds; after a reboot rebase the start can be negative and the
        // sum still gives the right time.
        armAlarm(1, (s.time_started_elapsed_realtime + s.duration) * 1000L, true);
        long left = s.getTimeLeft();
        // The next update fires when the time left reaches a whole minute: with 125 seconds left,
        // (124 % 60) + 1 = 5 seconds from now; with exactly 60 left, 60 seconds.
        if (useService || left <= 0) disarmAlarm(2);
        else armAlarm(2, SystemClock.elapsedRealtime() + ((left - 1) % 60 + 1) * 1000L, false);
        scheduleTimeoutAlarm();
    }

    /** Arms the almost-complete alarm getAlmostCompleteMinutes() before the end of the running countdown. */
    void scheduleTimeoutAlarm() {
        CurrentCountdownState s = countdownState;
        // Seconds from now until the warning: with 1500 seconds left and 1 minute set, 1440.
        long secondsUntil = s.getTimeLeft() - getAlmostCompleteMinutes() * 60L;
        if (s.type == -1 || getAlmostCompleteMinutes() <= 0 || secondsUntil <= 0) disarmAlarm(5);
        else armAlarm(5, SystemClock.elapsedRealtime() + secondsUntil * 1000L, false);
    }

    /** AlarmReceiver action 5. */
    void notifyAlmostComplete() {
        CurrentCountdownState s = countdownState;
        // Skipped when the alarm fires after the countdown ended or ran out.
        if (s.type == -1 || s.getTimeLeft() <= 0) return;
        // The minutes in the text are rounded up, so 61 seconds left shows as 2.
        postNotification(ALMOST_COMPLETE_NOTIFICATION_ID, s.type == 0 ? R.drawable.ic_timer : R.drawable.ic_break,
                getString(s.type == 0 ? R.string.working : R.string.on_a_break),
                getString(R.string.countdown_almost_complete, String.valueOf((s.getTimeLeft() + 59) / 60)), false);
        alertUser();
    }

    /** Checks the work schedule after delayMs (AlarmReceiver action 6, which reminds and re-arms itself). */
    void scheduleReminderAlarms(int delayMs) {
        // The first check's delay is the caller's; later checks are armed by updateScheduleState.
        if (hasPendingSchedule()) armAlarm(6, SystemClock.elapsedRealtime() + delayMs, false);
        else disarmAlarm(6);
    }

    // ---------------------------------------------------------------- notification

    /** No ongoing notification while a countdown runs (pref "settings_noongoing_2"). */
    static boolean noOngoingNotification;

    private void postNotification(int id, int icon, String title, String text, boolean ongoing) {
        // Every notification opens PomodorosActivity, reusing the top instance, with an extra
        // telling it where it came from.
        Intent intent = new Intent(this, PomodorosActivity.class).putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Ongoing notifications stay until cancelled, alert only on first post and show no time;
        // the others cancel on tap and show their time. All share request code 0, and the update
        // flag keeps the one PendingIntent current.
        NotificationManagerCompat.from(this).notify(id, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(icon).setContentTitle(title).setContentText(text)
                .setOngoing(ongoing).setAutoCancel(!ongoing).setOnlyAlertOnce(ongoing).setShowWhen(!ongoing)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    /** Posts the ongoing notification of the running countdown: work or break, time left, the project,
     *  continuous mode in the icon. Every post is a full rebuild, so the argument (rebuild or time refresh)
     *  changes nothing. */
    void updateCountdownNotification(boolean rebuild) {
        CurrentCountdownState s = countdownState;
        // Nothing is posted with no countdown or when the setting turns the ongoing notification
        // off.
        if (s.type == -1 || noOngoingNotification) return;
        String text = s.getTimeLeftString();
        // The project name is added only during work and only for a real project.
        if (s.type == 0 && currentProject != null && currentProject.getID() != -1) {
            text += " – " + currentProject.resolveName();
        }
        // Four icons: work or break, each with a continuous-mode variant.
        int icon = s.type == 0 ? (continuousMode ? R.drawable.ic_timer_continuous : R.drawable.ic_timer)
                : (continuousMode ? R.drawable.ic_break_continuous : R.drawable.ic_break);
        postNotification(NOTIFICATION_ID, icon, getString(s.type == 0 ? R.string.working : R.string.on_a_break),
                text, true);
    }

    // ---------------------------------------------------------------- sounds and vibration

    /** Set by its callers before toggleMute(). */
    static boolean muted;
    /** 0 the app's own sound, 1 the custom sound (notificationCustomUri), 2 none. */
    static int notificationSoundsType;
    /** 0 always, at the app's volume; 1 only while the ringer is on; 2 at the notification volume. */
    static int notificationSoundsThrough;
    static String notificationCustomUri;
    static String notificationCustomTitle;

    /**
     * Ticks, tone releases and previews all run on the main thread through this handler.
     */
    private final Handler soundHandler = new Handler(Looper.getMainLooper());
    /**
     * Elapsed-time milliseconds until which the tick goes on even when shouldTick is false; set by
     * startTickingSound.
     */
    private long tickingPreviewUntil;
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop ends by not posting itself again, once ticking is off and the preview
            // window has passed.
            if (!shouldTick() && SystemClock.elapsedRealtime() >= tickingPreviewUntil) return;
            // The ticking setting in tenths (0..10) becomes a tone volume of 0..100.
            playTone(AudioManager.STREAM_MUSIC, getTickingVolume() * 10, ToneGenerator.TONE_PROP_BEEP, 15);
            // Posts itself again a second later, so ticks follow each other at about one a second.
            soundHandler.postDelayed(this, 1000);
        }
    };

    /** Plays a tone of Android's tone generator; volume 0..100 of the stream's volume. */
    private void playTone(int stream, int volume, int tone, int millis) {
        // A volume of 0 plays nothing, which lets a zero volume setting silence a sound.
        if (volume <= 0) return;
        try {
            // ToneGenerator takes a volume of 0..100 relative to the stream; values above 100 are
            // capped.
            final ToneGenerator generator = new ToneGenerator(stream, Math.min(100, volume));
            generator.startTone(tone, millis);
            // The generator is released a little after the tone ends, since releasing it earlier
            // would cut the tone.
            soundHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    generator.release();
                }
            }, millis + 100);
        } catch (RuntimeException e) { // no audio output available now
            Log.w("pc_sound", "tone not played", e);
        }
    }

    private void playCompleteSound(int tone, int millis) {
        // Type 2 plays nothing at all, neither the custom sound nor the tone.
        if (notificationSoundsType == 2) return;
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Through the ringer mode, a silent or vibrating phone plays no sound.
        if (notificationSoundsThrough == 1 && audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;
        // Setting 0 plays on the music stream at the program's own volume; the others play on the
        // notification stream at its full volume, so the device's notification volume sets the
        // level.
        int stream = notificationSoundsThrough == 0 ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_NOTIFICATION;
        int volume = notificationSoundsThrough == 0 ? getCompleteSoundVolume() * 10 : 100;
        // The custom sound is used only when type 1 and a URI is stored; otherwise the tone is
        // played.
        if (notificationSoundsType == 1 && notificationCustomUri != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(notificationCustomUri));
            // An unresolvable URI or a zero volume plays nothing.
            if (ringtone == null || volume <= 0) return;
            ringtone.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(stream).build());
            // Ringtone.setVolume exists only from Android P; below it the custom sound plays at
            // the stream's level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setVolume(volume / 100f);
            ringtone.play();
        } else {
            playTone(stream, volume, tone, millis);
        }
    }

    /** The end-of-work sound (also the preview of its volume setting). */
    void playPomodoroSound() {
        // TONE_PROP_ACK for half a second.
        playCompleteSound(ToneGenerator.TONE_PROP_ACK, 500);
    }

    /** The end-of-break sound; reminder: the shorter one of the idle and schedule reminders. */
    void playBreakSound(boolean reminder) {
        // Reminders use a shorter beep (300 ms) than the end of a break (600 ms).
        playCompleteSound(reminder ? ToneGenerator.TONE_PROP_BEEP2 : ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD,
                reminder ? 300 : 600);
    }

    /** Achievement, rank and swoosh sounds play at the achievement volume; the int tells where they play
     *  (1 home or settings, 2 timer), the sound is the same everywhere. */
    private void playEffect(int tone, int millis) {
        playTone(AudioManager.STREAM_MUSIC, getAchievementVolume() * 10, tone, millis);
    }

    void playAchievementSound(int where) {
        playEffect(ToneGenerator.TONE_PROP_PROMPT, 400);
    }

    void playRankEarnedSound(int where) {
        playEffect(ToneGenerator.TONE_SUP_CONFIRM, 600);
    }

    void playRankLostSound(int where) {
        playEffect(ToneGenerator.TONE_SUP_ERROR, 600);
    }

    void playSwooshSound(int where) {
        playEffect(ToneGenerator.TONE_PROP_BEEP, 60);
    }

    void playDefaultSwoosh() {
        playSwooshSound(1);
    }

    private boolean shouldTick() {
        // Ticking needs a running work countdown, the ticking setting on, no mute and a volume
        // above 0; breaks never tick.
        return countdownState.type == 0 && getPrefs().getBoolean("settings_tickingsound", false) && !muted
                && getTickingVolume() > 0;
    }

    /** Ticks once a second during work when ticking is on and not muted; stops otherwise. */
    void updateTickingState() {
        // Removing first keeps a single tick loop even when called repeatedly.
        soundHandler.removeCallbacks(tickRunnable);
        if (shouldTick()) soundHandler.post(tickRunnable);
    }

    /** Ticks now at the ticking volume: outside work a three-second preview. */
    void startTickingSound() {
        // Outside work the loop stops after this 3-second window; during work with ticking on it
        // keeps going.
        tickingPreviewUntil = SystemClock.elapsedRealtime() + 3000;
        soundHandler.removeCallbacks(tickRunnable);
        soundHandler.post(tickRunnable);
    }

    /** Stores and applies muted, which the callers have just set. */
    void toggleMute() {
        // Stored without reloading the settings; ticking starts or stops at once.
        putBooleanPref("muted", muted, false);
        updateTickingState();
    }

    boolean isCompleteSoundEnabled() {
        return getPrefs().getBoolean("settings_completesound", true) && !muted;
    }

    boolean isAchievementSoundEnabled() {
        return getPrefs().getBoolean("settings_achievementsound", true) && !muted;
    }

    /** Volumes in tenths, 0..10. */
    int getCompleteSoundVolume() {
        // Multiplied by 10 for playTone, so 7 gives a tone volume of 70.
        return getPrefs().getInt("settings_completesound_volume", 7);
    }

    int getTickingVolume() {
        return getPrefs().getInt("settings_tickingsound_volume", 0);
    }

    int getAchievementVolume() {
        return getPrefs().getInt("settings_achievementsound_volume", 7);
    }

    boolean isVibrateOnComplete() {
        return getPrefs().getBoolean("settings_vibrateoncomplete", true);
    }

    void vibrateLong() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Waits 0 ms, vibrates 600, pauses 200 and vibrates 600; -1 plays the pattern once.
        if (vibrator != null && vibrator.hasVibrator()) vibrator.vibrate(new long[] { 0, 600, 200, 600 }, -1);
    }

    /** The sound and vibration of a reminder, as the settings allow. */
    private void alertUser() {
        if (isCompleteSoundEnabled()) playBreakSound(true);
        if (isVibrateOnComplete()) vibrateLong();
    }

    // ---------------------------------------------------------------- screen

    /** 100 normal, 101 black (OLED) screen, 102 dim, 103 do-not-disturb pulse (pref "screen_during_countdowns"). */
    static int screenMode = 100;
    static boolean dimScreen;
    static boolean oledMode;
    static boolean respondedOledOffer;
    static boolean oledOfferHidden = false;
    boolean keepScreenOn;

    boolean shouldKeepScreenOn() {
        return keepScreenOn;
    }

    boolean isKeepScreenOn() {
        return keepScreenOn;
    }

    boolean isTurnScreenOn() {
        return getPrefs().getBoolean("settings_turnscreenon", false);
    }

    static boolean isBlackScreenMode() {
        return screenMode == 101;
    }

    static void setOledMode(boolean on) {
        oledMode = on;
        instance.putBooleanPref("settings_enableoledmode", on, false);
    }

    // ---------------------------------------------------------------- schedule

    /** The saved weekly schedule, or null. */
    static TallyHistory activeSchedule;
    /** The schedule being edited in ScheduleActivity, and the editor's state (selected days 1..7, all days
     *  the same, number of selected days, open panel, open day). */
    static TallyHistory editedSchedule;
    static boolean[] scheduleSelectedDays = { true, true, true, true, true, true, true, true };
    static boolean scheduleAllDaysSame = false;
    static int scheduleSelectedDayCount = 7;
    static int schedulePanel = 4;
    static int scheduleDay = 0;
    /** 0 help, 1 main page. */
    int scheduleSection = 1;

    /**
     * Each day becomes day, total and a list of start/end minute pairs; the allowance is stored
     * under "maxDays". Returns null when the JSON cannot be built.
     */
    private static String scheduleToJson(TallyHistory schedule) {
        try {
            JSONArray days = new JSONArray();
            for (DayTally day : schedule.days) {
                JSONArray sessions = new JSONArray();
                for (TimeSession t : day.sessions) sessions.put(new JSONArray().put(t.start).put(t.end));
                days.put(new JSONObject().put("day", day.weekday).put("total", day.total).put("sessions", sessions));
            }
            return new JSONObject().put("maxDays", schedule.allowance).put("days", days).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    private static TallyHistory scheduleFromJson(String json) {
        // Null or any missing field gives null, so a damaged stored schedule acts as no schedule.
        if (json == null) return null;
        try {
            JSONObject o = new JSONObject(json);
            TallyHistory schedule = new TallyHistory();
            schedule.allowance = o.getInt("maxDays");
            JSONArray days = o.getJSONArray("days");
            for (int i = 0; i < days.length(); i++) {
                JSONObject d = days.getJSONObject(i);
                DayTally day = new DayTally();
                day.weekday = d.getInt("day");
                day.total = d.getInt("total");
                JSONArray sessions = d.getJSONArray("sessions");
                for (int j = 0; j < sessions.length(); j++) {
                    TimeSession t = new TimeSession();
                    t.start = sessions.getJSONArray(j).getInt(0);
                    t.end = sessions.getJSONArray(j).getInt(1);
                    day.sessions.add(t);
                }
                schedule.days.add(day);
            }
            return schedule;
        } catch (JSONException e) {
            // Partly read schedules are dropped, not kept half-filled.
            return null;
        }
    }

    /** Makes a copy of the schedule the active one, stores it and arms its reminders. */
    void saveSchedule(TallyHistory schedule) {
        // The round trip through JSON makes activeSchedule a separate copy, so later edits of the
        // given object do not change it.
        String json = scheduleToJson(schedule);
        // A schedule that fails to serialise leaves activeSchedule null and stores null, the same
        // as a reset.
        activeSchedule = scheduleFromJson(json);
        putStringPref("schedule", json, false);
        // The first check of the new schedule runs a second later.
        scheduleReminderAlarms(1000);
    }

    void resetSchedule() {
        activeSchedule = null;
        // Storing null through the editor removes the key.
        putStringPref("schedule", null, false);
        disarmAlarm(6);
        NotificationManagerCompat.from(this).cancel(SCHEDULE_REMINDER_NOTIFICATION_ID);
    }

    /** A schedule is active. */
    boolean hasPendingSchedule() {
        // A schedule with no days counts as none.
        return activeSchedule != null && !activeSchedule.days.isEmpty();
    }

    /** Today's scheduled period holding the current minute (both ends included), or null. */
    private TimeSession currentScheduledPeriod() {
        if (!hasPendingSchedule()) return null;
        Calendar now = Calendar.getInstance();
        // The weekday passed is Calendar's (1 Sunday to 7 Saturday).
        DayTally day = activeSchedule.findDay(now.get(Calendar.DAY_OF_WEEK));
        // Minutes of the day: 10:30 is 630.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        if (day != null) {
            for (TimeSession t : day.sessions) {
                // Both ends are included: a period from 540 to 600 still holds 10:00 (minute 600).
                if (minute >= t.start && minute <= t.end) return t;
            }
        }
        return null;
    }

    /** Whether a scheduled work period runs now. update: also bring the reminder up to date (shown when no
     *  countdown has run in the period for half the strictness allowance plus a minute, else removed) and
     *  check again after that time. */
    boolean updateScheduleState(boolean update) {
        TimeSession period = currentScheduledPeriod();
        if (update && hasPendingSchedule()) {
            // Half the allowance plus a minute, in milliseconds, with integer division: an
            // allowance of 10 gives 6 minutes, of 5 gives 3.
            long remindAfter = (activeSchedule.allowance / 2 + 1) * 60000L;
            boolean due = false;
            // Only during a scheduled period and with no countdown running can the reminder be
            // due.
            if (period != null && countdownState.type == -1) {
                Calendar start = Calendar.getInstance();
                start.set(Calendar.HOUR_OF_DAY, period.start / 60);
                start.set(Calendar.MINUTE, period.start % 60);
                start.set(Calendar.SECOND, 0);
                // Measured from the later of the last countdown's end and the period's start
                // today: a period starting at 9:00 with no countdown since reminds at 9:06 for an
                // allowance of 10.
                due = System.currentTimeMillis() - Math.max(lastCountdownEnd, start.getTimeInMillis()) >= remindAfter;
            }
            if (due) {
                postNotification(SCHEDULE_REMINDER_NOTIFICATION_ID, R.drawable.ic_timer,
                        getString(R.string.countdown_schedule_reminder_title),
                        getString(R.string.countdown_schedule_reminder_text), !noOngoingNotification);
                alertUser();
            } else {
                NotificationManagerCompat.from(this).cancel(SCHEDULE_REMINDER_NOTIFICATION_ID);
            }
            // Checks again after the same time whether or not the reminder was shown, so it
            // repeats while no countdown starts.
            armAlarm(6, SystemClock.elapsedRealtime() + remindAfter, false);
        }
        return period != null;
    }

    // ---------------------------------------------------------------- recording and today's figures

    int workSecondsToday;
    /** Filled by refreshSevenDayAverage(). */
    int last7DaysWorkSeconds;
    private int pomodorosToday;
    static int currentDay;
    static int promotionNoticeDay;
    static int completedWorkSessions;

    /** Weekday flag, minute of day and day key of a session from its start; the same object, changed.
     *  Touches no database (it runs inside PomodoroDatabase.onUpgrade). */
    static Pomodoro stampPomodoro(Pomodoro p) {
        // Uses the device time zone, so a session near midnight is filed under the local day it
        // started in.
        int[] flagAndMinute = computeWeekFlags(p.getTimeStarted());
        // Clears the seven weekday bits (0xFE00) and sets the one for the start day, leaving other
        // flags as they were.
        p.setFlags((p.getFlags() & ~0xFE00) | flagAndMinute[0]);
        p.setMOTD(flagAndMinute[1]);
        // An empty day key or one in the old dotted form is replaced; a key already in the
        // yyyy-MM-dd form is kept.
        if (p.getDatetime().isEmpty() || p.getDatetime().contains(".")) {
            p.setDatetime(dayKeyFormat.format(p.getTimeStarted() * 1000L));
        }
        return p;
    }

    /**
     * The same stamping as stampPomodoro, for a work unit.
     */
    WorkUnit stampWorkUnit(WorkUnit u) {
        int[] flagAndMinute = computeWeekFlags(u.getTimeStarted());
        u.setFlags((u.getFlags() & ~0xFE00) | flagAndMinute[0]);
        u.setMOTD(flagAndMinute[1]);
        if (u.getDatetime().isEmpty() || u.getDatetime().contains(".")) {
            u.setDatetime(dayKeyFormat.format(u.getTimeStarted() * 1000L));
        }
        return u;
    }

    /** Now on the running countdown's own clock, in wall-clock seconds: its start plus the time elapsed
     *  since, which a change of the wall clock does not move. */
    private static long countdownClock() {
        CurrentCountdownState s = countdownState;
        // Start at wall 1000 s, elapsed start at 200 s and 500 s elapsed now gives 1300, even if
        // the wall clock was changed in the meantime.
        return s.time_started + SystemClock.elapsedRealtime() / 1000L - s.time_started_elapsed_realtime;
    }

    /** Ends the open work unit of the running session at the time (a unit under a second is dropped). */
    private void closeLastWorkUnit(long atSeconds) {
        ArrayList<WorkUnit> units = countdownState.workUnits;
        if (units.isEmpty()) return;
        WorkUnit last = units.get(units.size() - 1);
        // The open unit has duration 0 until this sets it from its start to the given time.
        last.setDuration((int) (atSeconds - last.getTimeStarted()));
        // A unit closed at or before its start is removed, e.g. a project switch in the same
        // second.
        if (last.getDuration() < 1) units.remove(units.size() - 1);
    }

    /** During work, starts a work unit on the current project, closing the open one; no-op when the project
     *  did not change. */
    void startWorkUnit() {
        CurrentCountdownState s = countdownState;
        if (s.type != 0) return;
        // With no current project the unit is filed under -1, the default project's ID.
        int projectId = currentProject != null ? currentProject.getID() : -1;
        // Switching to the same project keeps the open unit running.
        if (!s.workUnits.isEmpty() && s.workUnits.get(s.workUnits.size() - 1).getProjectID() == projectId) return;
        // One time stamp both closes the old unit and starts the new one, so no gap or overlap
        // appears between them.
        long now = countdownClock();
        closeLastWorkUnit(now);
        s.workUnits.add(stampWorkUnit(new WorkUnit(-1, now, 0, projectId, 0, "", "", 0)));
        saveCountdownState();
    }

    /** Writes the work units of the session just completed, adding their time to their projects; no-op when
     *  they are written already (completion writes them). */
    void finishWorkUnit() {
        if (pendingUnits == null) return;
        PomodoroDatabase db = new PomodoroDatabase(this);
        long now = System.currentTimeMillis() / 1000L;
        for (WorkUnit u : pendingUnits) {
            // Units closed with no time, including the open one at the session end, are skipped.
            if (u.getDuration() <= 0) continue;
            db.addWorkUnit(u);
            // Adds the unit's seconds to its project's total and marks the project active now.
            db.addTaskDuration(u.getProjectID(), u.getDuration());
            db.setProjectLastActivity(u.getProjectID(), now);
        }
        // Cleared so a second call writes nothing twice.
        pendingUnits = null;
        // The project totals changed in the database, so the cached list is reloaded.
        reloadProjects();
    }

    /** Removes the work units of the last completed session (after it was voided) and their project time. */
    void discardPendingWorkUnits() {
        // Writes the held-back units first, so all of them are in the database and the time-range
        // delete below finds them.
        finishWorkUnit();
        long from = getPrefs().getLong("pending_units_from", -1);
        long until = getPrefs().getLong("pending_units_until", -1);
        // Missing keys (-1) or an empty span do nothing.
        if (from < 0 || until <= from) return;
        PomodoroDatabase db = new PomodoroDatabase(this);
        // A session object covering the stored span is built only to ask for the units inside it;
        // each removal also takes its time back from its project.
        for (WorkUnit u : db.getWorkUnitsDuring(new Pomodoro(0, 0, from, (int) (until - from), 0, 0, "", "", 0))) {
            db.deleteWorkUnit(u.getId());
            db.addTaskDuration(u.getProjectID(), -u.getDuration());
        }
        reloadProjects();
    }

    /** delete false: the HTML question naming the work session the unit belongs to. true: deletes that
     *  session (the work sessions running at the unit's start) with all its stored units and their project
     *  time, or the unit alone when no session holds it; returns "". */
    String deleteWorkSession(WorkUnit unit, boolean delete) {
        if (!delete) {
            // A unit whose project no longer exists is named after the default project.
            Project p = findProjectById(unit.getProjectID());
            String range = timeFormatHourMinute.format(unit.getTimeStarted() * 1000L) + " - "
                    + timeFormatHourMinute.format((unit.getTimeStarted() + unit.getDuration()) * 1000L);
            return getString(R.string.countdown_delete_work_session, range,
                    formatDurationHtmlStyled(unit.getDuration()),
                    TextUtils.htmlEncode((p != null ? p : defaultProject).resolveName()));
        }
        // The clicked unit is deleted too, even when no stored session holds it.
        PomodoroDatabase db = new PomodoroDatabase(this);
        ArrayList<WorkUnit> units = new ArrayList<>();
        units.add(unit);
        for (Pomodoro p : db.getPomodorosAt(unit.getTimeStarted() + 1)) { // strict test: one second in
            if (p.getType() != 0) continue;
            units.addAll(db.getWorkUnitsDuring(p));
            db.deletePomodoro(p.getId());
        }
        HashSet<Integer> deleted = new HashSet<>();
        for (WorkUnit u : units) {
            if (u.getId() < 0 || !deleted.add(u.getId())) continue; // -1: a gap shown by the stats, not stored
            db.deleteWorkUnit(u.getId());
            db.addTaskDuration(u.getProjectID(), -u.getDuration());
        }
        refreshTodayPomodoros();
        refreshSevenDayAverage();
        reloadProjects();
        return "";
    }

    /** Recounts today's completed work sessions and their time, and tells the screens. */
    void refreshTodayPomodoros() {
        PomodoroDatabase db = new PomodoroDatabase(this);
        long from = getTodayStartSeconds();
        // One second past now, so a session stamped this very second is counted.
        long until = System.currentTimeMillis() / 1000L + 1;
        int count = db.countPomodorosBetween(from, until);
        int seconds = db.sumDurationBetween(from, until);
        if (count >= 0) pomodorosToday = count; // -1: database busy, keep the figures
        if (seconds >= 0) workSecondsToday = seconds;
        sendLocal(new Intent("com.obneza.pomochallenge.updated-pomodoros-today")
                .putExtra("pomodoros-today", pomodorosToday));
    }

    Integer getPomodorosToday() {
        return pomodorosToday;
    }

    /** Today as yyyyMMdd. */
    private static int dayNumber() {
        // An integer like yyyyMMdd, compared only for equality by checkNewDay.
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
    }

    /** On the first call of a new day: today's figures and the seven-day average (which also resets the
     *  once-a-day flags) are refreshed and the screens told. */
    void checkNewDay() {
        int today = dayNumber();
        // Same day: nothing to do; the first call after midnight refreshes.
        if (today == currentDay) return;
        currentDay = today;
        refreshTodayPomodoros();
        refreshSevenDayAverage();
        sendLocal("com.obneza.pomochallenge.new-day");
    }

    // ---------------------------------------------------------------- durations, in minutes

    int getPomodoroMinutes() {
        // Durations in minutes, with the defaults of 25, 5 and 15.
        return getPrefs().getInt("settings_pomodoro_duration", 25);
    }

    int getShortBreakMinutes() {
        return getPrefs().getInt("settings_shortbreak_duration", 5);
    }

    int getLongBreakMinutes() {
        return getPrefs().getInt("settings_longbreak_duration", 15);
    }

    /** Work sessions per long break. */
    int getLongBreakInterval() {
        // Read again on each completion, so a change applies from the next work session.
        return getPrefs().getInt("settings_longbreak_interval", 4);
    }

    int getOvertimeStep() {
        return overtimeStep;
    }

    int getAlmostCompleteMinutes() {
        return getPrefs().getInt("settings_almost_complete", 1);
    }

    // ---------------------------------------------------------------- backups, pro mode, ads, analytics,
    // achievements and ranks
    // Preference keys of its own: "work_since_backup", "backup_invalidated", "pending_rank_notice",
    // "notes_since_time", "notice_flags_day", and the day keys "screen_report_<day>",
    // "projects_stats_<day>", "notes_stats_<day>".

    // ---------------------------------------------------------------- backup

    /** Backup parsed from a file, waiting for the user to confirm the restore; null when none or unreadable. */
    BackupDataObject pendingBackup;
    /** Absolute path of the last backup file written. */
    String lastBackupPath;
    /** Label of R.array.settings_uploadbackupsto chosen in the settings (pref "settings_default_upload"). */
    String uploadBackupsTo = "";
    /** BackupActivity panel: 0 help, 1 actions. */
    int backupSection = 1;
    /** Time of the last backup handed to the share chooser, epoch seconds, 0 = never (pref "last_backup"). */
    static long lastBackupTime;
    /** Step of the backup screen's dialog, replayed by a recreated screen: -1 none, 2 importing, 4 parsed,
     *  5 parsing, 9 exporting, 6/7/8/10/11/12 results. */
    static volatile int lastTaskResult = -1;
    static volatile boolean backupInProgress;
    /** Data changed since the last backup. */
    static boolean backupInvalidated;
    /** Seconds of work recorded since the last backup; the home screen warns at 144000. */
    static int workSinceBackup;
    /** Do not open the share chooser after writing a backup. */
    static boolean skipBackupShare = false;
    static boolean remindedAboutBackups;

    /** Format version written into backups (restoreBackup treats 94 and below as old backups). */
    static final int BACKUP_FORMAT_VERSION = 100;
    /** Marks a JSON document as one of this program's backups. */
    static final String BACKUP_KIND = "pomodoro-data-backup";

    /** Folder of the backup files: under the cache dir, covered by the FileProvider's cache-path. */
    File getBackupFolder() {
        // mkdirs is called every time; its result is not checked, and for an existing folder it
        // does nothing.
        File folder = new File(getCacheDir(), "backups");
        folder.mkdirs();
        return folder;
    }

    /** Writes a full backup on a background thread; result 11 (saved) or 10 (write error) by broadcast. */
    public void startBackup() {
        writeBackupInBackground(false);
    }

    /** Writes a backup without project names and notes; result 12 (saved) or 10 (write error). */
    public void startRedactedBackup() {
        writeBackupInBackground(true);
    }

    private void writeBackupInBackground(final boolean redacted) {
        // Set before the thread starts so clearBackupFolder does not delete the file being
        // written.
        backupInProgress = true;
        // 9 marks exporting; the thread replaces it only if nothing else changed it meanwhile, so
        // a newer task's state is not overwritten.
        lastTaskResult = 9;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result = redacted ? 12 : 11;
                try {
                    lastBackupPath = writeBackupFile(redacted).getAbsolutePath();
                } catch (Exception e) { // I/O or database error
                    Log.w("pc_backups", "backup not written", e);
                    result = 10;
                }
                // Cleared before the broadcast, so a receiver can clear the folder right away.
                backupInProgress = false;
                if (lastTaskResult == 9) lastTaskResult = result;
                Intent intent = new Intent("com.obneza.pomochallenge.backup-complete");
                intent.putExtra("backup-result", result);
                sendLocal(intent);
            }
        }, "backup-writer").start();
    }

    /** Serialises every table restoreBackup reads back, and the rank preferences, into a JSON file. */
    File writeBackupFile(boolean redacted) throws IOException, JSONException {
        PomodoroDatabase db = new PomodoroDatabase(this);
        JSONObject root = new JSONObject();
        // Kind and version let parseBackup recognise the document and restoreBackup tell old
        // backups apart.
        root.put("kind", BACKUP_KIND);
        root.put("version", BACKUP_FORMAT_VERSION);
        root.put("creationTime", System.currentTimeMillis());
        root.put("redacted", redacted);
        // The ranks come from the preferences, clamped to the rank names.
        root.put("rank", getCurrentRank());
        root.put("highestRank", getHighestRank());
        root.put("lastDemotion", lastDemotion);

        JSONArray pomodoros = new JSONArray();
        for (Pomodoro p : db.getPomodoros()) {
            pomodoros.put(new JSONObject().put("id", p.getId()).put("type", p.getType())
                    .put("timeStarted", p.getTimeStarted()).put("duration", p.getDuration())
                    .put("resultCode", p.getResultCode()).put("flags", p.getFlags())
                    .put("datetime", p.getDatetime()).put("misc", p.getMisc()).put("motd", p.getMOTD()));
        }
        root.put("pomodoros", pomodoros);

        JSONArray units = new JSONArray();
        for (WorkUnit u : db.getAllWorkUnits()) {
            units.put(new JSONObject().put("id", u.getId()).put("timeStarted", u.getTimeStarted())
                    .put("duration", u.getDuration()).put("projectId", u.getProjectID())
                    .put("flags", u.getFlags()).put("datetime", u.getDatetime())
                    .put("misc", u.getMisc()).put("motd", u.getMOTD()));
        }
        root.put("workUnits", units);

        JSONArray projects = new JSONArray();
        for (Project p : db.getProjects()) {
            projects.put(new JSONObject().put("id", p.getID()).put("name", redacted ? "" : p.getName())
                    .put("timeStarted", p.getTimeStarted()).put("duration", p.getDuration())
                    .put("status", p.getStatus()).put("parentId", p.getParentID())
                    .put("lastActivity", p.getLastActivity()).put("workUnitLength", p.getWorkUnitLength())
                    .put("longBreakLength", p.getLongBreakLength())
                    .put("shortBreakLength", p.getShortBreakLength()));
        }
        root.put("projects", projects);

        JSONArray notes = new JSONArray();
        // A redacted backup still writes an empty notes array, and empty project names, so
        // parseBackup finds every field it needs.
        if (!redacted) {
            for (Note n : db.getNotes()) {
                notes.put(new JSONObject().put("datetime", n.getDateTime()).put("text", n.getNoteText())
                        .put("type", n.getType()).put("lastActivity", n.getLastActivity())
                        .put("misc", n.getMisc()));
            }
        }
        root.put("notes", notes);

        JSONArray achievements = new JSONArray();
        for (DBAchievement a : db.getAchievements()) {
            achievements.put(new JSONObject().put("id", a.getId()).put("timeEarned", a.getTimeEarned())
                    .put("notified", a.isNotified()));
        }
        root.put("achievements", achievements);

        // Named by local time to the second; two backups of the same kind in one second write the
        // same file.
        String name = "backup-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date())
                + (redacted ? "-redacted" : "") + ".json";
        File file = new File(getBackupFolder(), name);
        // Written as UTF-8, the encoding importBackupFromUri reads with; the writer is closed even
        // on error.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            out.write(root.toString());
        }
        return file;
    }

    /** Reads and parses a backup file on a background thread into pendingBackup (null when the file is not
     *  a backup), then broadcasts backup-parsing-complete. */
    public void importBackupFromUri(final Uri uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BackupDataObject parsed = null;
                try {
                    // A URI without a scheme or with "file" is read as a path; any other, such as
                    // content, goes through the content resolver.
                    InputStream in = (uri.getScheme() == null || "file".equals(uri.getScheme()))
                            ? new FileInputStream(uri.getPath())
                            : getContentResolver().openInputStream(uri);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try {
                        byte[] buffer = new byte[8192];
                        // Reads the whole file into memory before parsing it.
                        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                    } finally {
                        in.close();
                    }
                    parsed = parseBackup(bytes.toString("UTF-8"));
                } catch (Exception e) { // unreadable file, not JSON, missing fields: not a backup
                    Log.w("pc_backups", "backup not parsed", e);
                }
                // null here means the file was not a backup, and the screen tells it apart from a
                // parsed one.
                pendingBackup = parsed;
                // 5 (parsing) moves to 4 (parsed) only when no other task took over.
                if (lastTaskResult == 5) lastTaskResult = 4;
                sendLocal("com.obneza.pomochallenge.backup-parsing-complete");
            }
        }, "backup-parser").start();
    }

    /** The backup held in a JSON document written by writeBackupFile, or null when it is not one. */
    static BackupDataObject parseBackup(String text) throws JSONException {
        JSONObject root = new JSONObject(text);
        // A JSON document of another kind gives null; a backup with a required field missing
        // throws JSONException instead.
        if (!BACKUP_KIND.equals(root.optString("kind"))) return null;
        BackupDataObject b = new BackupDataObject();
        // get fields are required; opt fields take the shown default when absent, e.g. rank 0 and
        // empty names.
        b.creationTime = root.getLong("creationTime");
        b.version = root.getInt("version");
        b.rank = root.optInt("rank", 0);
        b.highestRank = root.optInt("highestRank", 0);
        b.lastDemotion = root.optLong("lastDemotion", 0);

        JSONArray a = root.getJSONArray("pomodoros");
        b.pomodoros = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            b.pomodoros.add(new Pomodoro(o.getInt("id"), o.getInt("type"), o.getLong("timeStarted"),
                    o.getInt("duration"), o.getInt("resultCode"), o.getInt("flags"),
                    o.optString("datetime", ""), o.optString("misc", ""), o.getInt("motd")));
        }
        a = root.getJSONArray("workUnits");
        b.workUnits = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            b.workUnits.add(new WorkUnit(o.getInt("id"), o.getLong("timeStarted"), o.getInt("duration"),
                    o.getInt("projectId"), o.getInt("flags"), o.optString("datetime", ""),
                    o.optString("misc", ""), o.getInt("motd")));
        }
        a = root.getJSONArray("projects");
        b.projects = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            b.projects.add(new Project(o.getInt("id"), o.optString("name", ""), o.getLong("timeStarted"),
                    o.getInt("duration"), o.getInt("status"), o.getInt("parentId"), o.getLong("lastActivity"),
                    o.getInt("workUnitLength"), o.getInt("longBreakLength"), o.getInt("shortBreakLength")));
        }
        a = root.getJSONArray("notes");
        b.notes = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            b.notes.add(new Note(o.getString("datetime"), o.optString("text", ""), o.optInt("type", 0),
                    o.optLong("lastActivity", 0), o.optString("misc", "")));
        }
        a = root.getJSONArray("achievements");
        b.achievements = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            // An achievement without the notified field counts as notified (1), so restoring does
            // not announce it again.
            b.achievements.add(new DBAchievement(o.getInt("id"), o.getLong("timeEarned"), o.optInt("notified", 1)));
        }
        return b;
    }

    /** Replaces the data with the backup's on a background thread; broadcasts import-complete with
     *  import-result 6 (restored) or 7 (partly or not restored). */
    public void importBackup(final BackupDataObject backup) {
        lastTaskResult = 2;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 7 stays the result when restoreBackup throws.
                int result = 7;
                try {
                    result = new PomodoroDatabase(MyApplication.this).restoreBackup(backup);
                } catch (RuntimeException e) {
                    Log.w("pc_backups", "restore failed", e);
                }
                // 2 (importing) is replaced only when no other task changed the step meanwhile.
                if (lastTaskResult == 2) lastTaskResult = result;
                Intent intent = new Intent("com.obneza.pomochallenge.import-complete");
                intent.putExtra("import-result", result);
                sendLocal(intent);
            }
        }, "backup-restore").start();
    }

    /** Deletes the temporary backup files (kept while one is being written). */
    public void clearBackupFolder() {
        // Nothing is deleted while a backup is being written.
        if (backupInProgress) return;
        File[] files = getBackupFolder().listFiles();
        if (files == null) return;
        for (File f : files) {
            // Only plain files are deleted; folders are left.
            if (f.isFile()) f.delete();
        }
    }

    /** Everything is backed up (after a share, a restore or a wipe). */
    public void resetBackupFlag() {
        // Memory and preferences are both reset, so the warning stays off after a restart.
        backupInvalidated = false;
        workSinceBackup = 0;
        putBooleanPref("backup_invalidated", false, false);
        putIntPref("work_since_backup", 0, false);
    }

    /** Data changed: seconds of new work (0 for edits) since the last backup. */
    public void addWorkSinceBackup(int seconds) {
        // A 25-minute session adds 1500 seconds; an edit adds 0 but still marks the data as
        // changed.
        workSinceBackup += seconds;
        backupInvalidated = true;
        putIntPref("work_since_backup", workSinceBackup, false);
        putBooleanPref("backup_invalidated", true, false);
    }

    // ---------------------------------------------------------------- billing / pro

    /** The "pro_mode" purchase the store reported (owned at start, or the last purchase flow's), or null. */
    static Purchase proPurchase;
    static SkuDetails proSkuDetails;
    /** Price of pro mode as the store formats it. */
    static String proPrice = "";
    /** Last purchase result code (-1 none) and message, set by ProModeActivity from the result broadcast. */
    int unusedCounterM = -1;
    String unusedTextN = "";
    BillingClient billingClient;

    /** Free-tier project limit: 3 in restricted free mode, 5 otherwise. */
    public static void updateProjectLimit() {
        // Called again wherever restrictedFreeMode may change.
        projectLimit = restrictedFreeMode ? 3 : 5;
    }

    /** Restores pro from the purchases the store reports and fetches the product details and price. */
    void initBilling() {
        billingClient = new BillingClient(this);
        // Reset first so that, when the store reports no matching purchase, pro stays locked.
        proUnlocked = false;
        proPurchase = null;
        // When several purchases match, the last one is kept in proPurchase.
        for (Purchase p : billingClient.queryPurchases()) {
            if (p.e().contains("pro_mode")) {
                proPurchase = p;
                if (p.b() == Purchase.PurchaseState.PURCHASED) proUnlocked = true;
            }
        }
        // With no details the price stays an empty string for the screens to show.
        proSkuDetails = billingClient.querySkuDetails("pro_mode");
        proPrice = proSkuDetails != null ? proSkuDetails.getPrice() : "";
        // Recomputed after the store is read.
        updateProjectLimit();
    }

    /** Starts the purchase of pro mode; the result comes as the local broadcast iab-purchase-result
     *  (int "result-code", String "result-message"), sent after proPurchase is updated. */
    public void launchBillingFlow(SkuDetails details, Activity activity) {
        // The client is created on demand when initBilling has not run.
        if (billingClient == null) billingClient = new BillingClient(this);
        billingClient.launchBillingFlow(activity, details, new BillingClient.PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                if (purchases != null) {
                    for (Purchase p : purchases) {
                        // proPurchase is set before the broadcast, so a receiver reading it sees
                        // the new purchase.
                        if (p.e().contains("pro_mode")) proPurchase = p;
                    }
                }
                // Sent for every result, including cancelled or failed purchases, with the store's
                // code and message.
                Intent intent = new Intent("com.obneza.pomochallenge.iab-purchase-result");
                intent.putExtra("result-code", result.getResponseCode());
                intent.putExtra("result-message", result.getDebugMessage());
                sendLocal(intent);
            }
        });
    }

    // ---------------------------------------------------------------- ads, analytics, privacy

    /** Interstitial ads loaded and ready (0 or 1). */
    static int interstitialAdCount;
    static boolean personalizedAds;
    static boolean allowedAnalytics;
    /** Consent version the user agreed to; below 3 the consent panel is shown. */
    static int agreedPrivacy;
    /** Show the consent panel on the timer screen's next resume. */
    static boolean privacyNoticePending;
    private Ads.InterstitialAd interstitialAd;
    private boolean interstitialLoading;

    /** (Re)initialises ads with the consent given; none for pro users. */
    public void initAds() {
        // Pro users get no ads: the preloaded one is dropped and the count cleared.
        if (proUnlocked) {
            interstitialAd = null;
            interstitialAdCount = 0;
            return;
        }
        Ads.initialize(this, personalizedAds);
    }

    /** Preloads an interstitial ad unless one is loaded or loading. */
    public void loadInterstitialAd() {
        // Guards against a second load while one is ready or loading.
        if (proUnlocked || interstitialLoading || interstitialAd != null) return;
        // Set before the load starts; the loaded callback clears it.
        interstitialLoading = true;
        Ads.InterstitialAd.load(this, personalizedAds, new Ads.InterstitialAd.LoadCallback() {
            @Override
            public void onAdLoaded(Ads.InterstitialAd ad) {
                interstitialAd = ad;
                interstitialAdCount = 1;
                interstitialLoading = false;
            }
        });
    }

    /** Shows the preloaded interstitial ad, if any, and uses it up. */
    public void showInterstitialAd(Activity activity) {
        if (proUnlocked || interstitialAd == null) return;
        interstitialAd.show(activity);
        // An ad is shown once; the next one has to be loaded again.
        interstitialAd = null;
        interstitialAdCount = 0;
    }

    /** Turns analytics collection on or off as the user chose. */
    public void initAnalytics() {
        // Reapplied whenever the user changes the analytics choice.
        Analytics.setCollectionEnabled(this, allowedAnalytics);
    }

    /** Logs a usage event (2 warning button shown, 3 warnings opened, 4 battery help, 6/7/8 notes/projects/
     *  screen milestones) when the user allowed analytics. */
    public void logAnalyticsEvent(int eventId) {
        if (!allowedAnalytics) return;
        // The event name is the ID behind a prefix, e.g. 3 becomes "event_3".
        Analytics.logEvent("event_" + eventId);
    }

    /** Makes the consent panel appear again on the timer screen. */
    public static void resetPrivacyConsent() {
        // Memory and preferences are both set, so the panel shows again after a restart too.
        agreedPrivacy = 0;
        instance.putIntPref("agreedPrivacy", 0, false);
        privacyNoticePending = true;
    }

    // ---------------------------------------------------------------- achievements and ranks

    /** Written by AchievementsService: days of stats, notes and their characters, start of note counting (s). */
    static int statsDays;
    static int notesTotal;
    static int charsTotal;
    static long notesSinceTime;
    /** Once-a-day analytics milestones, stored under keys that include the day. */
    static boolean screenStatsShownToday;
    static boolean projectsStatsShownToday;
    static boolean notesStatsShownToday;
    static String screenReportTodayKey;
    static String projectsStatsTodayKey;
    static String notesStatsTodayKey;
    /** Rank notices shown today (prefs "promotion-chance-notice-today", "promotion-motivation-notice-today"). */
    static boolean promotionChanceNoticeToday;
    static boolean promotionMotivationNoticeToday;
    /** Time of the last demotion (or reset), epoch seconds; at most one demotion a day. */
    long lastDemotion;
    /** Completed work sessions per day over the last seven days (today included), one decimal. */
    float sevenDayAverage;

    /** Work sessions per day (normalised to the pomodoro length) needed for each rank above 0. */
    static final float RANK_STEP = 0.5f;
    /** Highest rank reachable in restricted free mode without pro. */
    static final int FREE_RANK_CAP = 8;

    /** Every achievement, pro and free, from res/values/achievements.xml. */
    public ArrayList<Achievement> getAchievements() {
        Resources res = getResources();
        // The arrays are parallel and read by the same index, so they must have the same length or
        // this throws ArrayIndexOutOfBoundsException.
        int[] ids = res.getIntArray(R.array.achievement_ids);
        int[] pro = res.getIntArray(R.array.achievement_pro);
        String[] titles = res.getStringArray(R.array.achievement_titles);
        String[] descriptions = res.getStringArray(R.array.achievement_descriptions);
        String[] past = res.getStringArray(R.array.achievement_descriptions_past);
        TypedArray icons = res.obtainTypedArray(R.array.achievement_icons);
        ArrayList<Achievement> list = new ArrayList<>();
        // Every entry starts not earned; pro[i] == 1 marks a pro achievement, and a missing icon
        // falls back to ic_achievement_none.
        for (int i = 0; i < ids.length; i++) {
            list.add(new Achievement(ids[i], titles[i], descriptions[i], past[i],
                    icons.getResourceId(i, R.drawable.ic_achievement_none), pro[i] == 1, false, 0));
        }
        // The TypedArray must be recycled after use.
        icons.recycle();
        return list;
    }

    public Achievement getAchievementById(int id) {
        // Builds the whole list on each call; null when no achievement has the ID.
        for (Achievement a : getAchievements()) {
            if (a.get_id() == id) return a;
        }
        return null;
    }

    /** Stores the achievement as earned and not yet notified; an achievement already earned is kept as it is. */
    public void awardAchievement(int id) {
        new PomodoroDatabase(this).addAchievement(id);
    }

    public void startAchievementsService() {
        // Each start asks the service to scan the achievements again.
        try {
            startService(new Intent(this, AchievementsService.class));
        } catch (IllegalStateException e) { // app in the background (API 26+): next start scans again
            Log.w("pc_achievements", "achievements service not started", e);
        }
    }

    int rankCount() {
        // The number of ranks comes from the names, so adding a name adds a rank.
        return getResources().getStringArray(R.array.rank_names).length;
    }

    /** Index into R.array.rank_names (0 lowest). */
    public int getCurrentRank() {
        // A stored rank outside 0..count-1 is clamped into it.
        return Math.max(0, Math.min(rankCount() - 1, getPrefs().getInt("current-rank", 0)));
    }

    public int getHighestRank() {
        return Math.max(0, Math.min(rankCount() - 1, getPrefs().getInt("highest-rank-ever", 0)));
    }

    /** "promotion", "demotion" or "none". */
    public String getPendingRankNotice() {
        return getPrefs().getString("pending_rank_notice", "none");
    }

    public void setPendingRankNotice(String notice) {
        putStringPref("pending_rank_notice", notice, false);
    }

    public float getSevenDayAverage() {
        return sevenDayAverage;
    }

    /** Work sessions (of the current pomodoro length) done in the last seven days, today included. */
    float sessionsInLast7Days() {
        // Normalised to the work length: 45000 seconds with 25-minute sessions (1500 s) gives 30
        // sessions; a length of 0 counts as 1 minute.
        return last7DaysWorkSeconds / (Math.max(1, getPomodoroMinutes()) * 60f);
    }

    /** Recomputes the work of the last seven days and its daily average, updates the rank from it, and
     *  broadcasts updated-7days-average (and rank-change when the rank changed). */
    public synchronized void refreshSevenDayAverage() {
        // Synchronized so the window, the average and the rank change are computed by one caller
        // at a time.
        refreshDayFlags();
        long now = System.currentTimeMillis() / 1000L;
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(getTodayStartSeconds() * 1000L);
        // From local midnight six days ago to now: seven calendar days including today; Calendar
        // handles the step back over a month's start.
        from.add(Calendar.DAY_OF_MONTH, -6);
        int seconds = new PomodoroDatabase(this).sumDurationBetween(from.getTimeInMillis() / 1000L, now);
        if (seconds >= 0) { // -1: database busy, keep the figures
            last7DaysWorkSeconds = seconds;
            float perDay = sessionsInLast7Days() / 7f;
            // Rounded to one decimal: 30 sessions in 7 days is 4.2857, which becomes 4.3.
            sevenDayAverage = Math.round(perDay * 10f) / 10f;
            // The rank uses the unrounded average.
            updateRank(perDay, now);
        }
        // Sent even when the database was busy, so the screens redraw with the kept figures.
        sendLocal("com.obneza.pomochallenge.updated-7days-average");
    }

    /** Rank r needs an average of r * RANK_STEP sessions a day. A higher average promotes at once (in restricted
     *  free mode without pro at most to FREE_RANK_CAP); a lower one demotes one rank, at most once a day. */
    void updateRank(float perDay, long now) {
        int current = getCurrentRank();
        // The margin of 1e-4 keeps a float result that lands just under a whole multiple of
        // RANK_STEP on that rank; 1.6 sessions a day gives 1.6 / 0.5 = 3.2, so rank 3, capped at
        // the top rank.
        int earned = Math.min(rankCount() - 1, (int) (perDay / RANK_STEP + 1e-4f));
        // Restricted free mode without pro stops promotion at FREE_RANK_CAP: an earned 10 becomes
        // 8.
        int reachable = (restrictedFreeMode && !proUnlocked) ? Math.min(earned, FREE_RANK_CAP) : earned;
        String notice;
        // A higher reachable rank is taken at once, even several steps; a demotion only goes one
        // step and needs a day (86400 s) since the last one.
        if (reachable > current) {
            current = reachable;
            notice = "promotion";
        } else if (earned < current && now - lastDemotion >= 86400L) {
            current--;
            lastDemotion = now;
            putLongPref("last_demotion", now, false);
            notice = "demotion";
        } else {
            return;
        }
        putIntPref("current-rank", current, false);
        // The highest rank only ever rises.
        if (current > getHighestRank()) putIntPref("highest-rank-ever", current, false);
        setPendingRankNotice(notice);
        sendLocal("com.obneza.pomochallenge.rank-change");
    }

    /** HTML notice of the rank progress: sessions needed to avoid demotion or for promotion, or "" when there is
     *  nothing to say. Not user-initiated: only once a day, and only when a promotion is 1-2 sessions away or a
     *  demotion is coming. */
    public String buildPromotionText(Context context, boolean userInitiated) {
        // Unasked notices come at most once a day; the flag is cleared by refreshDayFlags on a new
        // day.
        if (!userInitiated && promotionChanceNoticeToday) return "";
        Resources res = context.getResources();
        String[] names = res.getStringArray(R.array.rank_names);
        int current = Math.min(getCurrentRank(), names.length - 1);
        float sessions = sessionsInLast7Days();
        // Sessions over 7 days needed to keep the current rank: rank 4 needs 4 × 0.5 × 7 = 14.
        float keep = current * RANK_STEP * 7f;
        // The margin of 1e-3 stops a total that meets the need only up to float rounding from
        // counting as short.
        if (sessions + 1e-3f < keep) {
            // Sessions still missing, rounded up: 14 needed with 12.3 done gives 2.
            int n = (int) Math.ceil(keep - sessions - 1e-3f);
            return res.getQuantityString(R.plurals.rank_notice_keep, n, n, names[current]);
        }
        // At the top rank or the free cap only an asked notice says so; an unasked one says
        // nothing.
        if (current >= names.length - 1) return userInitiated ? res.getString(R.string.rank_notice_top) : "";
        if (restrictedFreeMode && !proUnlocked && current >= FREE_RANK_CAP)
            return userInitiated ? res.getString(R.string.rank_notice_locked) : "";
        // Sessions to the next rank, at least 1: rank 4 with 16 done needs 17.5 - 16 = 1.5, so 2.
        int n = Math.max(1, (int) Math.ceil((current + 1) * RANK_STEP * 7f - sessions - 1e-3f));
        // Unasked, a promotion is announced only when 1 or 2 sessions away.
        if (!userInitiated && n > 2) return "";
        return res.getQuantityString(R.plurals.rank_notice_promotion, n, n, names[current + 1]);
    }

    /** Points the once-a-day keys at today and reads their flags; on a new day clears the rank notice flags. */
    void refreshDayFlags() {
        // Today's day key in the device time zone, e.g. in the yyyy-MM-dd form of dayKeyFormat.
        String today = dayKeyFormat.format(new Date());
        SharedPreferences prefs = getPrefs();
        // The keys are rebuilt only when the day changed since the last call, and then the flags
        // of earlier days are removed from the preferences.
        if (!("screen_report_" + today).equals(screenReportTodayKey)) {
            screenReportTodayKey = "screen_report_" + today;
            projectsStatsTodayKey = "projects_stats_" + today;
            notesStatsTodayKey = "notes_stats_" + today;
            SharedPreferences.Editor editor = prefs.edit(); // drop the keys of earlier days
            // Removes entries with one of the three prefixes whose key does not end in today's
            // date, so only today's flags remain.
            for (String key : prefs.getAll().keySet()) {
                if ((key.startsWith("screen_report_") || key.startsWith("projects_stats_") || key.startsWith("notes_stats_"))
                        && !key.endsWith(today)) editor.remove(key);
            }
            editor.apply();
        }
        // Each flag is false until something stores true under today's key.
        screenStatsShownToday = prefs.getBoolean(screenReportTodayKey, false);
        projectsStatsShownToday = prefs.getBoolean(projectsStatsTodayKey, false);
        notesStatsShownToday = prefs.getBoolean(notesStatsTodayKey, false);
        // The day of the last reset is stored, so the rank notice flags are cleared once per day,
        // even across restarts.
        if (!today.equals(prefs.getString("notice_flags_day", ""))) {
            promotionChanceNoticeToday = false;
            promotionMotivationNoticeToday = false;
            putBooleanPref("promotion-chance-notice-today", false, false);
            putBooleanPref("promotion-motivation-notice-today", false, false);
            putStringPref("notice_flags_day", today, false);
        }
    }

    /** Debug aid of AchievementsService. */
    public void showDebugNotification(String title, String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The debug channel is created on each call from Android O; creating an existing channel
        // again changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    new NotificationChannel("debug", "Debug", NotificationManager.IMPORTANCE_LOW));
        }
        // A fixed ID, so each debug notice replaces the previous one.
        manager.notify(7007, new NotificationCompat.Builder(this, "debug")
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(title).setContentText(text).build());
    }
}
