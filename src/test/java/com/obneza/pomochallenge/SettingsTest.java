/*
 * Robolectric tests that open the settings and about screens from the home screen's buttons and
 * check that each choice reaches the stored preferences, the MyApplication getters and statics,
 * and the screens. The home and the opened screen are kept in two activity controllers and moved
 * through pause, stop, restart and destroy in the order Android uses when a screen is opened and
 * left, so the home sees a real return. idle runs 100 ms of main-looper work, which lets posted
 * recreations after a theme or language change happen. One test imitates a process restart by
 * resetting statics and building a new MyApplication that reads the stored settings.
 */
package com.obneza.pomochallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

/** The settings and about screens, opened from the home screen's buttons. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Built once per test by open and reused, so back returns to the same home; cleared only to
     * imitate a restart.
     */
    private ActivityController<MainActivity> homeC;
    /**
     * The screen opened last; back and screen work on it.
     */
    private ActivityController<? extends Activity> screenC;

    /**
     * A fixed 100 ms covers delayed posts as well as immediate ones.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Starts the app at its home screen, then taps the home button and opens the screen it starts. */
    private <T extends Activity> T open(int button, Class<T> cls) {
        // The home is paused before the new screen is built and stopped after it is set up,
        // matching the order of a real launch.
        if (homeC == null) {
            homeC = Robolectric.buildActivity(MainActivity.class).setup();
            idle();
        }
        MainActivity home = homeC.get();
        home.findViewById(button).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        homeC.pause();
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screenC = c;
        homeC.stop();
        idle();
        return c.get();
    }

    private SettingsActivity openSettings() {
        return open(R.id.homebutton_settings, SettingsActivity.class);
    }

    /** Back from the open screen to the home screen. */
    private MainActivity back() {
        // Pauses the screen, brings the home back through restart and resume, then stops and
        // destroys the screen; a home that recreated itself while stopped shows up as a new
        // instance here.
        screenC.pause();
        homeC.restart().resume();
        screenC.stop().destroy();
        idle();
        return homeC.get();
    }

    /**
     * After a recreation the controller hands out the new instance, so tests call this instead of
     * keeping the first one.
     */
    private Activity screen() {
        return screenC.get();
    }

    /** Picks the entry with this label, as a tap in the drop-down would. */
    private void select(int spinnerId, String label) {
        // Matches the entry's toString against the shown label and fails when no entry matches.
        Spinner s = (Spinner) screen().findViewById(spinnerId);
        for (int i = 0; i < s.getCount(); i++) {
            if (s.getItemAtPosition(i).toString().equals(label)) {
                s.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + label + " in " + spinnerId);
    }

    private String selected(int spinnerId) {
        return ((Spinner) screen().findViewById(spinnerId)).getSelectedItem().toString();
    }

    private CheckBox box(int id) {
        return (CheckBox) screen().findViewById(id);
    }

    /** Opens the custom duration dialog of a duration spinner and types the text. */
    private EditText typeCustom(int spinnerId, String text) {
        // Choosing the custom entry opens the duration dialog; the edit field is returned so a
        // caller can save with the keyboard's done action instead of the button.
        select(spinnerId, MyApplication.customLabel);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        EditText edit = d.findViewById(R.id.editCustomDuration);
        edit.setText(text);
        return edit;
    }

    private void saveCustom(int spinnerId, String text) {
        // After Save the dialog must be closed, including for input that is refused.
        typeCustom(spinnerId, text);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSaveDuration).performClick();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static MyApplication app() {
        return MyApplication.instance;
    }

    @Test
    public void workLengthPresetThenCustom37RunsTheNextWorkSession() {
        openSettings();
        select(R.id.settings_pomodoro_duration, "30 minutes");
        assertEquals(30, app().getPomodoroMinutes());

        saveCustom(R.id.settings_pomodoro_duration, "37");
        assertEquals(37, app().getPomodoroMinutes());
        assertEquals("37 minutes", selected(R.id.settings_pomodoro_duration));

        back();
        app().startCountdown(0);
        assertEquals(0, MyApplication.countdownState.type);
        assertEquals(37 * 60, MyApplication.countdownState.duration);
    }

    @Test
    public void customLengthOfZeroOrEmptyChangesNothing() {
        openSettings();
        for (String typed : new String[] { "0", "", "abc" }) {
            saveCustom(R.id.settings_pomodoro_duration, typed);
            assertEquals(typed, 25, app().getPomodoroMinutes());
            assertEquals(typed, "25 minutes", selected(R.id.settings_pomodoro_duration));
        }
        assertFalse(app().getPrefs().contains("settings_pomodoro_duration"));
        assertFalse(app().getPrefs().contains("prev_custom_work_duration"));
    }

    @Test
    public void themeSwitchIsFollowedByTheHomeScreenAndTheScreensItOpens() {
        SettingsActivity before = openSettings();
        assertFalse(isLight(before));
        select(R.id.settings_theme, "Light");
        assertEquals("Light", app().getPrefs().getString("settings_theme", null));
        assertEquals(R.style.AppLightTheme, MyApplication.getThemeRes());
        assertNotSame(before, screen());
        assertTrue(isLight(screen()));

        // The home is recreated on return and refreshRequested is cleared afterwards.
        MainActivity oldHome = homeC.get();
        MainActivity home = back();
        assertNotSame(oldHome, home);
        assertFalse(MyApplication.refreshRequested);
        assertTrue(isLight(open(R.id.homebutton_about, AboutActivity.class)));
    }

    /**
     * True when the activity's theme resolves isLightTheme to a nonzero value.
     */
    private static boolean isLight(Activity a) {
        TypedValue v = new TypedValue();
        return a.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, v, true) && v.data != 0;
    }

    @Test
    public void languageSwitchIsFollowedByTheHomeScreen() {
        SettingsActivity before = openSettings();
        select(R.id.languageSelection, "Deutsch");
        assertEquals("de", app().getPrefs().getString("language_override", null));
        assertNotSame(before, screen());
        assertEquals("de", screen().getResources().getConfiguration().getLocales().get(0).getLanguage());

        // Fixed day used for the format check.
        java.util.Date day = new java.util.GregorianCalendar(2026, 11, 16).getTime();
        assertEquals("16.12.2026", MyApplication.localizedDayKeyFormat.format(day)); // at once, no restart

        MainActivity oldHome = homeC.get();
        MainActivity home = back();
        assertNotSame(oldHome, home);
        assertEquals("de", home.getResources().getConfiguration().getLocales().get(0).getLanguage());

        openSettings();
        select(R.id.languageSelection, "System default");
        assertEquals("en", screen().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Dec 16, 2026", MyApplication.localizedDayKeyFormat.format(day));
        assertEquals("en", back().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void crybabyModeRemovesRankLabelAndSlider() {
        openSettings();
        assertEquals(View.VISIBLE, homeC.get().findViewById(R.id.ranksSection).getVisibility());
        box(R.id.settings_crbaby_mode).setChecked(true);
        assertTrue(MyApplication.crybabyMode);
        app().setPendingRankNotice("promotion");

        MainActivity home = back();
        assertEquals(View.GONE, home.findViewById(R.id.ranksSection).getVisibility());
        assertFalse(home.findViewById(R.id.tvRank).isShown());
        assertFalse(home.findViewById(R.id.notification_slider).isShown());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        Activity about = open(R.id.homebutton_about, AboutActivity.class);
        assertEquals(about.getString(R.string.launcher_name), text(about, R.id.tv_app_name));
        assertEquals("Version 1.0", text(about, R.id.tv_app_version));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Pairs of spinner id and the label to choose; each label is checked again after the restart.
     */
    private static final Object[][] CHOICES = {
            { R.id.settings_shortbreak_duration, "10 minutes" }, { R.id.settings_longbreak_duration, "30 minutes" },
            { R.id.settings_longbreak_interval, "3 work sessions" }, { R.id.settings_almost_complete, "3 min" },
            { R.id.settings_overtime_step, "15 min" }, { R.id.dropdown_notification_sounds_type, "No sound" },
            { R.id.dropdown_notification_sounds_through, "Only when ringer is on" },
            { R.id.settings_completesound_volume, "30%" }, { R.id.settings_tickingsound_volume, "50%" },
            { R.id.settings_achievementsound_volume, "100%" }, { R.id.settings_screen_during_countdowns, "Dim screen" },
            { R.id.settings_week_starts_on, "Sunday" }, { R.id.settings_project_sorting, "name" },
            { R.id.settings_uploadbackupsto, "Email" }, { R.id.settings_theme, "Light" },
            { R.id.languageSelection, "Deutsch" } };
    /**
     * Checkboxes that the restart test inverts from whatever state they show.
     */
    private static final int[] FLIPPED = { R.id.settings_crbaby_mode, R.id.settings_enable_notes, R.id.settings_useservice,
            R.id.settings_noongoing, R.id.settings_vibrate_on_complete, R.id.settings_turnscreenon, R.id.settings_keepscreenon };

    @Test
    public void everySettingIsReadBackAfterARestart() {
        openSettings();
        saveCustom(R.id.settings_pomodoro_duration, "37");
        boolean[] checked = new boolean[FLIPPED.length];
        for (int i = 0; i < FLIPPED.length; i++) {
            checked[i] = !box(FLIPPED[i]).isChecked();
            box(FLIPPED[i]).setChecked(checked[i]);
        }
        for (Object[] c : CHOICES) select((Integer) c[0], (String) c[1]);
        back();
        homeC.pause().stop().destroy();

        // A restart: the statics back to their start values, and a new application read from the stored settings.
        MyApplication.crybabyMode = false;
        // Each static is set back to its start value so only the stored settings can bring the
        // changes back.
        MyApplication.notesEnabled = true;
        MyApplication.useService = false;
        MyApplication.noOngoingNotification = false;
        MyApplication.overtimeStep = 5;
        MyApplication.screenMode = 100;
        MyApplication.notificationSoundsType = 0;
        MyApplication.notificationSoundsThrough = 0;
        MyApplication.weekStartsOn = java.util.Calendar.MONDAY;
        MyApplication.projectSorting = "";
        MyApplication.languageOverride = "";
        MyApplication.prevCustomWorkDuration = 0;
        MyApplication old = app();
        MyApplication fresh = new MyApplication();
        // attachBaseContext is protected, so it is called by reflection to give the new
        // application the old base context and with it the same stored preferences.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, fresh, "attachBaseContext",
                ClassParameter.from(Context.class, old.getBaseContext()));
        RuntimeEnvironment.application = fresh;
        fresh.onCreate();
        // Dropping the home controller makes openSettings build a new home on the new application.
        homeC = null;

        SettingsActivity settings = openSettings();
        assertTrue(fresh == app() && fresh == settings.getApplication());
        assertEquals(37, app().getPomodoroMinutes());
        assertEquals("37 minutes", selected(R.id.settings_pomodoro_duration));
        for (Object[] c : CHOICES) assertEquals(c[1], selected((Integer) c[0]));
        for (int i = 0; i < FLIPPED.length; i++) assertEquals(FLIPPED[i] + "", checked[i], box(FLIPPED[i]).isChecked());
        assertEquals(R.style.AppLightTheme, MyApplication.getThemeRes());
        assertEquals("de", settings.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void customLengthIsClampedToItsRangeAndEnterSavesIt() {
        openSettings();
        saveCustom(R.id.settings_pomodoro_duration, "200");
        assertEquals(180, app().getPomodoroMinutes());
        saveCustom(R.id.settings_pomodoro_duration, " 3 ");
        assertEquals(5, app().getPomodoroMinutes());
        typeCustom(R.id.settings_shortbreak_duration, "99").onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(60, app().getShortBreakMinutes());
        assertEquals("60 minutes", selected(R.id.settings_shortbreak_duration));
        typeCustom(R.id.settings_longbreak_duration, "0").onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(15, app().getLongBreakMinutes());
    }

    @Test
    public void previousCustomWorkLengthStaysListedOnce() {
        openSettings();
        int presets = screen().getResources().getIntArray(R.array.values_spinner_pomodoro_duration).length;
        saveCustom(R.id.settings_pomodoro_duration, "37");
        Spinner work = (Spinner) screen().findViewById(R.id.settings_pomodoro_duration);
        assertEquals(presets + 2, work.getCount());
        select(R.id.settings_pomodoro_duration, "45 minutes");
        assertEquals(45, app().getPomodoroMinutes());
        assertEquals(presets + 2, work.getCount());
        select(R.id.settings_pomodoro_duration, "37 minutes");
        assertEquals(37, app().getPomodoroMinutes());
        assertEquals(presets + 2, work.getCount());
        assertEquals(45, app().getPrefs().getInt("prev_custom_work_duration", 0));
    }

    @Test
    public void settingsThatCarryOthersAlong() {
        openSettings();
        box(R.id.settings_noongoing).setChecked(false);
        assertTrue(MyApplication.noOngoingNotification);

        // "Off" stores the complete sound as disabled, and picking a volume again turns it back on
        // with volume 3.
        select(R.id.settings_completesound_volume, "Off");
        assertFalse(app().getPrefs().getBoolean("settings_completesound", true));
        select(R.id.settings_completesound_volume, "30%");
        assertEquals(3, app().getCompleteSoundVolume());
        assertTrue(app().getPrefs().getBoolean("settings_completesound", false));

        select(R.id.settings_week_starts_on, "Saturday");
        assertEquals(java.util.Calendar.SATURDAY, MyApplication.weekStartsOn);

        View oled = screen().findViewById(R.id.hidden_setting_oled_mode);
        box(R.id.settings_keepscreenon).setChecked(true);
        assertEquals(View.VISIBLE, oled.getVisibility());
        select(R.id.settings_screen_during_countdowns, "Black screen");
        assertTrue(MyApplication.isBlackScreenMode() && MyApplication.oledMode);
        // Dim screen is turned on so the next step can show that clearing keep-screen-on turns off
        // dim and OLED mode as well.
        app().putBooleanPref("dim_screen", true, true);
        box(R.id.settings_keepscreenon).setChecked(false);
        assertEquals(View.GONE, oled.getVisibility());
        assertFalse(app().isKeepScreenOn() || MyApplication.oledMode || MyApplication.dimScreen);
    }
}
