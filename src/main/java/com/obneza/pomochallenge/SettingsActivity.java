/*
 * Builds and runs the settings screen: onCreate applies the locale and theme, inflates the layout,
 * then binds each spinner and checkbox to a preference held by MyApplication. Each spinner is
 * first set to the stored value while it has no listener, and its listener is attached later
 * through post(), so the initial selection writes nothing. The three duration spinners are built
 * by setupDurationSpinner, which adds a Custom entry; choosing it opens showCustomDurationDialog,
 * which stores the typed value and rebuilds the spinner when it is dismissed. The custom sound
 * button starts the system ringtone picker, and onActivityResult stores the chosen sound and
 * relabels the button.
 */
package com.obneza.pomochallenge;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {

    /**
     * The one custom-duration dialog that may be open. showCustomDurationDialog dismisses it
     * before replacing it, and onDestroy dismisses it if it is still showing.
     */
    Dialog currentDialog;
    int selectedIndex = 0;

    /**
     * Opens a small dialog where the user types a duration in minutes for the given duration
     * spinner. The spinner id picks the preference key, the current value that fills the field,
     * and the allowed range. Saving stores the clamped value and dismisses the dialog. Every
     * dismissal, whether saved or cancelled, calls setupDurationSpinner again, so the spinner
     * leaves the Custom entry and shows the stored value. viewToHide, when not null, is made
     * visible after a save attempt.
     */
    private void showCustomDurationDialog(Context context, Spinner spinner, View viewToHide) {

        // Get elements we will need inside the dialog.
        String dialogTitle;
        String preferenceName;
        String preferenceString;
        int maxDuration;
        int minDuration;

        // Ranges by spinner: work duration 5 to 180 minutes; long break and short break 1 to 60
        // minutes.
        if (spinner.getId() == R.id.settings_pomodoro_duration) {
            preferenceString = String.valueOf(MyApplication.instance.getPomodoroMinutes());
            dialogTitle = getResources().getString(R.string.settings_prompt_pomodoro_duration);
            preferenceName = "settings_pomodoro_duration";
            maxDuration = 180;
            minDuration = 5;
        }
        else if (spinner.getId() == R.id.settings_longbreak_duration) {
            preferenceString = String.valueOf(MyApplication.instance.getLongBreakMinutes());
            dialogTitle = getResources().getString(R.string.settings_prompt_pomodoro_longbreak);
            preferenceName = "settings_longbreak_duration";
            maxDuration = 60;
            minDuration = 1;
        }
        else if (spinner.getId() == R.id.settings_shortbreak_duration) {
            preferenceString = String.valueOf(MyApplication.instance.getShortBreakMinutes());
            dialogTitle = getResources().getString(R.string.settings_prompt_pomodoro_shortbreak);
            preferenceName = "settings_shortbreak_duration";
            maxDuration = 60;
            minDuration = 1;
        }
        else {
            // log and return.
            Log.d("pc_", "Spinner not found!");
            // Only the three duration spinners are handled here; any other spinner leaves the
            // dialog closed and changes nothing.
            return;
        }

        // Dismiss previous dialog if any.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }

        currentDialog = new Dialog(context, R.style.darkDialogBreakChoice);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setContentView(R.layout.dialog_dark_custom_duration);
        // A transparent window background lets the shape drawn by the layout's root show through
        // instead of the default dialog frame.
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        ViewGroup rootLayout = currentDialog.findViewById(R.id.root_layout);
        // Clips child views to the root layout's outline so their content stays inside the root's
        // shape.
        rootLayout.setClipToOutline(true);

        // Cancellable on
        currentDialog.setCancelable(true);
        currentDialog.setCanceledOnTouchOutside(true);

        // Get dialog title (TextView).
        TextView tvDurationDialogTitle = currentDialog.findViewById(R.id.tvCustomDurationDialogTitle);
        tvDurationDialogTitle.setText(dialogTitle);

        // Get edit text
        final EditText editCustomDuration = currentDialog.findViewById(R.id.editCustomDuration);
        // The field starts with the current stored minutes, e.g. "25" when the work duration is
        // 25.
        editCustomDuration.setText(preferenceString);
        // With the whole text selected on focus, the first typed digit replaces the old value
        // rather than being appended to it.
        editCustomDuration.setSelectAllOnFocus(true);

        // Now handle button clicks
        Button btnSave = currentDialog.findViewById(R.id.btnSaveDuration);

        btnSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Parsing: blank or non-numeric text throws NumberFormatException and leaves
                // newDuration at -1, so nothing is stored.
                String strDuration = editCustomDuration.getText().toString().trim();
                int newDuration = -1;
                try {
                    newDuration = Integer.parseInt(strDuration);
                } catch (NumberFormatException e) {
                    Log.d("pc_", "number format exception");
                }

                // Clamping only applies to positive input. For the work spinner, 200 becomes 180
                // and 3 becomes 5; for a break spinner, 90 becomes 60. Zero and negative numbers
                // skip the clamp and are not saved.
                if (newDuration > 0) {
                    if (newDuration > maxDuration) newDuration = maxDuration;
                    if (newDuration < minDuration) newDuration = minDuration;
                }

                if (newDuration > 0) {
                    // Before a new work duration overwrites the old one, the old value is saved as
                    // prevCustomWorkDuration, both in memory and as a preference.
                    // setupDurationSpinner later offers it as an extra entry.
                    if (spinner.getId() == R.id.settings_pomodoro_duration) {
                        // We need to remember this for later.
                        MyApplication.prevCustomWorkDuration = MyApplication.instance.getPomodoroMinutes();
                        MyApplication.instance.putIntPref("prev_custom_work_duration", MyApplication.prevCustomWorkDuration, false);
                    }

                    MyApplication.instance.putIntPref(preferenceName, newDuration, true);
                }

                // The warning view is shown whenever Save is pressed, including when the input was
                // rejected and nothing was stored.
                if (viewToHide != null)
                    viewToHide.setVisibility(View.VISIBLE);

                currentDialog.dismiss();
            }
        });

        // Cancelled
        currentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });

        // Dismissed
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            // Runs on every dismissal path: Save, Done on the keyboard, back press, touch outside,
            // and the dismiss in onDestroy or at the next dialog. Rebuilding the spinner moves it
            // off the Custom entry, which otherwise stays selected.
            @Override
            public void onDismiss(DialogInterface dialog) {

                // Update duration spinner.
                setupDurationSpinner(context, spinner, viewToHide);
            }
        });

        // The window settings below make the dialog accept keyboard input and bring the soft
        // keyboard up as soon as the dialog is shown.
        Window window = currentDialog.getWindow();
        if (window != null) {
            // Clear the flags to create a focusable dialog that can use the soft keyboard
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            // Set it to SOFT_INPUT_STATE_ALWAYS_VISIBLE to ensure the keyboard appears automatically
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // Focus target that is not EditText - do not select text.
        final View dialogFocusTarget = currentDialog.findViewById(R.id.dummyFocusTargetCustomDuration);

        // A dialog shown for an activity that is finishing has no valid window to attach to, so
        // nothing is shown then. The keyboard and focus listeners below are only attached when the
        // dialog is actually shown.
        if (!isFinishing()) {
            currentDialog.show();

            // Pressing Enter on the keyboard.
            editCustomDuration.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // Check if the pressed button was "Done" or "Search"
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
                        String strDuration = editCustomDuration.getText().toString().trim();
                        int newDuration = -1;
                        try {
                            newDuration = Integer.parseInt(strDuration);
                        } catch (NumberFormatException e) {
                            Log.d("pc_", "number format exception");
                        }

                        // Same parse, clamp and store as the Save button, the previous work
                        // duration included.
                        if (newDuration > 0) {
                            if (newDuration > maxDuration) newDuration = maxDuration;
                            if (newDuration < minDuration) newDuration = minDuration;
                        }

                        if (newDuration > 0) {
                            if (spinner.getId() == R.id.settings_pomodoro_duration) {
                                MyApplication.prevCustomWorkDuration = MyApplication.instance.getPomodoroMinutes();
                                MyApplication.instance.putIntPref("prev_custom_work_duration", MyApplication.prevCustomWorkDuration, false);
                            }
                            MyApplication.instance.putIntPref(preferenceName, newDuration, true);
                        }

                        if (viewToHide != null)
                            viewToHide.setVisibility(View.VISIBLE);

                        currentDialog.dismiss();

                        // dialogFocusTarget is not EditText - do not select text.
                        dialogFocusTarget.requestFocus();
                        // Returning true marks the Done or Search action as handled, so the
                        // keyboard does not act on it again.
                        return true;
                    }
                    return false;
                }
            });

            // On Focus
            editCustomDuration.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        // showSoftInput is posted to the field's message queue so it runs after
                        // the current focus change is done and the dialog's window is ready,
                        // instead of inside the focus callback.
                        editCustomDuration.post(new Runnable() {
                            public void run() {
                                InputMethodManager imm = (InputMethodManager) getSystemService(
                                        INPUT_METHOD_SERVICE);
                                imm.showSoftInput(editCustomDuration, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                    }
                }
            });

            // Request focus explicitly.
            editCustomDuration.requestFocus();
        }
    }

    /**
     * Fills one of the three duration spinners. It starts from the preset labels and values in
     * resources, then adds entries at the front. The stored value is added if it is not a preset,
     * then, for the work spinner only, the previous work duration is added under the same rule,
     * and finally the Custom entry. spinnerEntries and spinnerValues receive every insert at the
     * same index, so any position gives both the label and the minutes. The method rebuilds itself
     * after each change, so the list always reflects the stored values.
     */
    void setupDurationSpinner(Context context, final Spinner spinner, View viewToHide) {

        boolean isWorkDurationSpinner = spinner.getId() == R.id.settings_pomodoro_duration;

        String [] entries;
        int [] values;
        int preferenceCurrent = 0;
        int preferencePrev = 0;
        String preferenceName;
        // Only the work spinner reads prevCustomWorkDuration; for break spinners preferencePrev
        // stays 0, so no previous-value entry is added.
        if (spinner.getId() == R.id.settings_pomodoro_duration) {
            entries = getResources().getStringArray(R.array.settings_spinner_pomodoro_duration);
            values = getResources().getIntArray(R.array.values_spinner_pomodoro_duration);
            preferenceCurrent = MyApplication.instance.getPomodoroMinutes();
            preferencePrev = MyApplication.prevCustomWorkDuration;
            preferenceName = "settings_pomodoro_duration";
        }
        else if (spinner.getId() == R.id.settings_longbreak_duration) {
            entries = getResources().getStringArray(R.array.settings_spinner_longbreak_duration);
            values = getResources().getIntArray(R.array.values_spinner_longbreak_duration);
            preferenceCurrent = MyApplication.instance.getLongBreakMinutes();
            preferenceName = "settings_longbreak_duration";
        }
        else if (spinner.getId() == R.id.settings_shortbreak_duration) {
            entries = getResources().getStringArray(R.array.settings_spinner_shortbreak_duration);
            values = getResources().getIntArray(R.array.values_spinner_shortbreak_duration);
            preferenceCurrent = MyApplication.instance.getShortBreakMinutes();
            preferenceName = "settings_shortbreak_duration";
        }
        else {
            // Something wrong, we should never reach this point.
            return;
        }

        // The resource array is copied into an ArrayList because the array itself cannot grow, and
        // entries must be inserted at position 0.
        List<String> spinnerEntries = new ArrayList<String>();
        Collections.addAll(spinnerEntries, entries);

        // Disable onItemSelected listener so we don't get re-triggered.
        spinner.setOnItemSelectedListener(null);

        // Set up dropdown items.
        int positionOfCurrentValue = -1;
        int positionOfPrevValue = -1;
        List<Integer> spinnerValues = new ArrayList<Integer>();
        // One pass copies the preset values and records where the current and previous values sit.
        // A previous value of 0 or less is never searched for.
        for (int i = 0; i < values.length; i++) {
            if (preferenceCurrent == values[i])
                positionOfCurrentValue = i;
            if (isWorkDurationSpinner && preferencePrev > 0 && preferencePrev == values[i])
                positionOfPrevValue = i;
            spinnerValues.add(values[i]);
        }

        // If custom duration set, insert it at position 0.
        if (positionOfCurrentValue < 0) {
            spinnerEntries.add(0, preferenceCurrent + " " + MyApplication.minutesPlural);
            spinnerValues.add(0, preferenceCurrent);
        }
        // Same for previous custom value.
        if (isWorkDurationSpinner && positionOfPrevValue < 0) {
            // The previous work value is added only when it is positive, not a preset, and
            // different from the current value, so the same number never appears twice. Example:
            // current 40, previous 30, presets 15/25/50 give values [-1, 30, 40, 15, 25, 50] after
            // the Custom insert below.
            if (preferencePrev > 0 && preferencePrev != preferenceCurrent) {
                spinnerEntries.add(0, preferencePrev + " " + MyApplication.minutesPlural);
                spinnerValues.add(0, preferencePrev);
            }
        }
        // Now we always add Custom entry at position 0 - value -1 to denote custom entry.
        spinnerEntries.add(0, MyApplication.customLabel);
        // The -1 value marks the Custom entry; the listener treats any negative value as a request
        // to open the dialog, so no real duration may be negative.
        spinnerValues.add(0, -1);

        // Adapter
        ArrayAdapter<String> spinnerEntriesAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spinnerEntries);
        spinnerEntriesAdapter.setDropDownViewResource(R.layout.custom_spinner_item);
        spinner.setAdapter(spinnerEntriesAdapter);

        // Set selected position. Make sure we select correct duration -
        // custom or pre-defined.
        for (int i = 0; i < spinnerEntries.size(); i++) {
            String itm = spinnerEntries.get(i);
            if (itm.toLowerCase().startsWith(String.valueOf(preferenceCurrent) + " m"))
                spinner.setSelection(i, false);
        }

        // Build listener variable - cleaner this way.
        final OnItemSelectedListener listener =  new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // position indexes the spinnerValues built in this call. Because the listener is
                // replaced on every rebuild, it never reads a list from an earlier build.
                int value = spinnerValues.get(position);

                if (value < 0) {
                    // Returning here leaves the preference unchanged; only the dialog's save path
                    // writes a custom value.
                    showCustomDurationDialog(context, spinner, viewToHide);
                    return;
                }

                // If we got here, then this is not custom value item -
                // save duration.

                if (isWorkDurationSpinner) {
                    // We need to remember this for later.
                    MyApplication.prevCustomWorkDuration = MyApplication.instance.getPomodoroMinutes();
                    MyApplication.instance.putIntPref("prev_custom_work_duration", MyApplication.prevCustomWorkDuration, false);
                }
                MyApplication.instance.putIntPref(preferenceName, value, true);

                // Show "Zero value possible" warning box if present.
                if (viewToHide != null)
                    viewToHide.setVisibility(View.VISIBLE);

                // Update "7-day avg" values.
                MyApplication.instance.refreshSevenDayAverage();

                // Update spinner entries.
                setupDurationSpinner(context, spinner, viewToHide);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };

        // Re-enable onItemSelected listener so we are informed of changes.
        // Done via post() so the initial selection does not trigger it.

        spinner.post(new Runnable() {
           @Override
           public void run() {
               spinner.setOnItemSelectedListener(listener);
           }
        });
    }

    /**
     * Shows the complete-sound volume row only when notificationSoundsThrough is 0. It is called
     * once from onCreate and again after each change to the sounds-through spinner.
     */
    void refreshCompleteSoundVolumeVisibility() {
        boolean isVisible = MyApplication.notificationSoundsThrough == 0;

        ViewGroup completeSoundVolumeGroup = this.findViewById(R.id.completeSoundVolumeGroup);
        if (isVisible) completeSoundVolumeGroup.setVisibility(View.VISIBLE);
        else completeSoundVolumeGroup.setVisibility(View.GONE);
    }

    /**
     * Shows the custom sound button only when notificationSoundsType is 1. The label is the stored
     * sound title, or the "select" prompt in angle brackets when no title is stored.
     */
    void refreshCustomSoundButton() {
        boolean isVisible = MyApplication.notificationSoundsType == 1;

        Button btnSelectCustomSound = this.findViewById(R.id.button_select_custom_sound);
        if (MyApplication.notificationCustomTitle != null)
            btnSelectCustomSound.setText(MyApplication.notificationCustomTitle);
        else {
            String selectButtonLabel = "<" + getResources().getString(R.string.select_custom_notification_sound) + ">";
            btnSelectCustomSound.setText(selectButtonLabel);
        }

        if (isVisible) btnSelectCustomSound.setVisibility(View.VISIBLE);
        else btnSelectCustomSound.setVisibility(View.GONE);
    }

    // This happens after call to startActivity returns.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 5 is the one used when the custom sound button starts the ringtone picker.
        // Other codes and cancelled picks change nothing.
        if (resultCode == RESULT_OK && requestCode == 5) {

            // User selected sound.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            // Handle the case where no usable sound was selected ("Silent" gives a null uri).
            Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
            // A null uri or one the RingtoneManager cannot open clears both the stored uri and the
            // stored title, so the button falls back to its "select" label.
            if (uri == null || ringtone == null) {
                MyApplication.notificationCustomUri = null;
                MyApplication.instance.putStringPref("settings_notification_custom_uri", null, false);
                Toast.makeText(this, "Unable to use this sound for some unknown reason.", Toast.LENGTH_LONG).show();
                MyApplication.notificationCustomTitle = null;
                MyApplication.instance.putStringPref("settings_notification_custom_title", MyApplication.notificationCustomTitle, false);
            }
            else {
                // The uri and its title are stored together, both as MyApplication fields and as
                // preferences, so the button label matches the sound that will be played.
                MyApplication.notificationCustomUri = uri.toString();
                MyApplication.instance.putStringPref("settings_notification_custom_uri", uri.toString(), false);

                MyApplication.notificationCustomTitle = ringtone.getTitle(this);
                MyApplication.instance.putStringPref("settings_notification_custom_title", ringtone.getTitle(this), false);

                // Make sure the ringtone stops if playing.
                ringtone.stop();
            }

            // Refresh button to label selected ringtone
            refreshCustomSoundButton();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below: the locale and theme must be applied before setContentView, or the
        // layout would be inflated with the old strings and styles.
        super.onCreate(savedInstanceState);

        // Localizations support
        if (!MyApplication.languageOverride.isEmpty())
            MyApplication.instance.applyLocale(MyApplication.languageOverride, this);

        // using our own custom themes, do this before we do setContentView
        int themeResource = MyApplication.getThemeRes();
        this.setTheme(themeResource);

        // Status bar colours: with the light theme on API 23 and above, the bar is white with dark
        // icons. With any other theme, or with the light theme on API 21 and 22, it takes the
        // header colour and the light-icon flag is cleared. Below API 21 nothing is changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Status bar color machinery.

            if (!(themeResource == R.style.AppLightTheme && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                // Header bar colored status bar.
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.headerbar_bgr));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // If we use dark theme, we need to revert to light icons and text on status bar,
                    // on API 23 and above.
                    int flags = getWindow().getDecorView().getSystemUiVisibility();
                    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; // clear SYSTEM_UI_FLAG_LIGHT_STATUS_BAR flag
                    getWindow().getDecorView().setSystemUiVisibility(flags);
                }
            }
            else {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white));
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }

        // From here on each setting follows the same pattern: look up the stored value, select the
        // matching item without animation, build a listener, and attach it through post().
        setContentView(R.layout.activity_settings);

        // Volume control stream for settings.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Custom header bar.
        ActionBar actionBar = this.getSupportActionBar();
        // Replaces the standard action bar title and icon with the app's own header layout, which
        // holds the screen title and the back and help buttons.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(LayoutInflater.from(this).inflate(R.layout.header_bar, null));
        actionBar.setDisplayShowCustomEnabled(true);

        TextView screenTitle = findViewById(R.id.activityTitle);
        screenTitle.setText(getResources().getString(R.string.action_settings));

        SquareButton btnBack = this.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The header back button behaves like the system back key.
                onBackPressed();
            }
        });

        SquareButton btnHelp = this.findViewById(R.id.btnHelp);
        btnHelp.setVisibility(View.GONE);

        // Application
        final MyApplication application = (MyApplication) getApplication();

        // Theme - show selection only if light theme is supported.
        if (MyApplication.lightThemeSupported) {
            final LinearLayout themeSettingGroup = this.findViewById(R.id.themeSwitchSetting);
            themeSettingGroup.setVisibility(View.VISIBLE);
            final View themeSettingGroupSep = this.findViewById(R.id.themeSwitchSettingSeparator);
            themeSettingGroupSep.setVisibility(View.VISIBLE);
        }

        Spinner spinner = findViewById(R.id.settings_theme);
        // Theme labels are compared directly with getThemeName(), and the listener stores the
        // selected label itself as the "settings_theme" preference.
        String currentProjectSortVal = String.valueOf(MyApplication.getThemeName());
        String[] entries = getResources().getStringArray(R.array.settings_theme);
        for (int i = 0; i < entries.length; i++) {
            String item = entries[i];
            if (item.equals(currentProjectSortVal))
                spinner.setSelection(i, false);
        }

        // Build listener variable - cleaner this way.
        final String[] values = entries;
        final OnItemSelectedListener listener = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String newTheme = values[position];

                MyApplication application = (MyApplication) getApplication();
                application.putStringPref("settings_theme", newTheme, true);

                MyApplication.refreshRequested = true; // request theme refresh.
                // recreate() runs onCreate again, where getThemeRes() now returns the newly stored
                // theme. refreshRequested tells other screens to refresh as well.
                SettingsActivity.this.recreate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };

        // Schedule it.
        // ordinarily refactor into separate method.
        final Spinner themeSpinner = spinner;
        spinner.post(new Runnable() {
            @Override
            public void run() {
                themeSpinner.setOnItemSelectedListener(listener);
            }
        });

        // Show custom work session duration warning only if current project is time-
        // based (work session duration > 0).
        final View viewToHide = findViewById(R.id.customWorkSessionDurationWarning);
        // The warning starts hidden. The work duration spinner and its dialog show it after a
        // change, but only when they were given this view.
        viewToHide.setVisibility(View.GONE);

        // Work session duration
        spinner = findViewById(R.id.settings_pomodoro_duration);

        Project project = MyApplication.instance.currentProject;
        View viewToHideForWorkDuration;
        // The warning is tied to the work spinner only when there is a current project with a
        // positive work unit length; otherwise null is passed and it stays hidden.
        if (project == null || project.getWorkUnitLength() <= 0) {
            viewToHideForWorkDuration = null;
        }
        else {
            viewToHideForWorkDuration = viewToHide;
        }

        setupDurationSpinner(this, spinner, viewToHideForWorkDuration);

        // Zero duration possible warning
        TextView tvCustomWorkSessionDurationWarning = this.findViewById(R.id.tv_custom_work_session_duration_warning);
        // The layout's text holds HTML markup; it is read back as a String and replaced with the
        // styled result. The same is done for the other note texts below.
        tvCustomWorkSessionDurationWarning.setText(MyApplication.htmlToSpanned((String)tvCustomWorkSessionDurationWarning.getText()));

        // Almost complete threshold
        spinner = findViewById(R.id.settings_almost_complete);
        String currentVal = String.valueOf(application.getAlmostCompleteMinutes());
        entries = getResources().getStringArray(R.array.settings_spinner_almost_complete);
        for (int i = 0; i < entries.length; i++) {
            String item = entries[i];
            // Labels are matched on their text, e.g. a threshold of 3 selects the label starting
            // "3 m", and the space stops it from matching "30 m". The listener reads the separate
            // value array at the same position, so both arrays must keep the same order.
            if (item.startsWith(currentVal + " m"))
                spinner.setSelection(i, false);
        }

        // Build listener variable - cleaner this way.
        final OnItemSelectedListener listener2 = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String newValue = getResources().getStringArray(R.array.values_spinner_almost_complete)[position];
                int newValueInt = Integer.parseInt(newValue);

                MyApplication application = (MyApplication) getApplication();
                application.putIntPref("settings_almost_complete", newValueInt, true);
                // The alarm is scheduled again because the almost-complete threshold it depends on
                // has just changed.
                application.scheduleTimeoutAlarm();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };

        // Schedule it.
        // ordinarily refactor into separate method.
        final Spinner almostCompleteSpinner = spinner;
        spinner.post(new Runnable() {
            @Override
            public void run() {
                almostCompleteSpinner.setOnItemSelectedListener(listener2);
            }
        });

        // Screen during countdowns.
        spinner = findViewById(R.id.settings_screen_during_countdowns);
        int currentScreenMode = MyApplication.screenMode;
        int[] values2 = getResources().getIntArray(R.array.values_spinner_screen_during_countdowns);
        for (int i = 0; i < values2.length; i++) {
            int item = values2[i];
            // Screen mode is matched on the integer values array, not on label text.
            if (item == currentScreenMode)
                spinner.setSelection(i, false);
        }

        // Build listener variable - cleaner this way.
        final OnItemSelectedListener listener3 = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                int newValue = getResources().getIntArray(R.array.values_spinner_screen_during_countdowns)[position];

                MyApplication application = (MyApplication) getApplication();
                application.putIntPref("screen_during_countdowns", newValue, true);

                // For these two values, enable OLED mode.
                if (newValue == 103 || newValue == 101)
                    MyApplication.setOledMode(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };

        // Schedule it.
        // ordinarily refactor into separate method.
        final Spinner screenSpinner = spinner;
        spinner.post(new Runnable() {
            @Override
            public void run() {
                screenSpinner.setOnItemSelectedListener(listener3);
            }
        });

        // OT step
        spinner = findViewById(R.id.settings_overtime_step);
        currentVal = String.valueOf(application.getOvertimeStep());
        entries = getResources().getStringArray(R.array.settings_spinner_overtime_step);
        for (int i = 0; i < entries.length; i++) {
            String item = entries[i];
            if (item.startsWith(currentVal + " m"))
                spinner.setSelection(i, false);
        }

        // Build listener variable - cleaner this way.
        final OnItemSelectedListener listener4 = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String newValue = getResources().getStringArray(R.array.values_spinner_overtime_step)[position];
                int newValueInt = Integer.parseInt(newValue);

                MyApplication application = (MyApplication) getApplication();
                // The in-memory overtimeStep is set directly as well as stored, so running code
                // sees the new step at once.
                MyApplication.overtimeStep = newValueInt;
                application.putIntPref("settings_overtime_step", newValueInt, false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };

        // Schedule it.
        // ordinarily refactor into separate method.
        final Spinner overtimeSpinner = spinner;
        spinner.post(new Runnable() {
            @Override
            public void run() {
                overtimeSpinner.setOnItemSelectedListener(listener4);
            }
        });

        // Short break duration
        spinner = findViewById(R.id.settings_shortbreak_duration);

        // The break spinners get no warning view, so nothing is shown after a break duration
        // change.
        setupDurationSpinner(this, spinner, null);

        // Long break duration
        spinner = findViewById(R.id.settings_longbreak_duration);

        setupDurationSpinner(this, spinner, null);

        // Notification sound type (none, default, custom)
        spinner = findViewById(R.id.dropdown_notification_sounds_type);
        currentVal = String.valueOf(MyApplication.notificationSoundsType);
        // The stored sound type is matched as a string against the value array, and the listener
        // reads the same array at the same position.
        entries = getResources().getStringArray(R.array.setting_notifications_sounds_type_values);
        for (int i = 0; i < entries.length; i++) {
            String item = entries[i];
            if (item.equals(currentVal))
                spinner.setSelection(i, false);
        }

        // Custom sound button.
        final Button btnSelectCustomSound = this.findViewById(R.id.button_select_custom_sound);
        btnSelectCustomSound.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system ringtone picker limited to notification sounds, preselecting
                // the current custom sound if one is stored. The result comes back to
                // onActivityResult with request code 5.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select sound");

                if (MyApplication.notificationCustomUri != null) {
                    Uri uri = Uri.parse(MyApplication.notificationCustomUri);
                    if (uri != null) {
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI , uri);
                    }
                }
                SettingsActivity.this.startActivityForResult(intent, 5);
            }
        });

        // Reset privacy settings note and button
        TextView tvResetPrivacySettingsNote = this.findViewById(R.id.reset_privacy_note);
        tvResetPrivacySettingsNote.setText(MyApplication.htmlToSpanned((String)tvResetPrivacySettingsNote.getText()));

        Button btnResetPrivacySettings = this.findViewById(R.id.button_reset_privacy_settings);
        btnResetPrivacySettings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reset privacy settings
                MyApplication.resetPrivacyConsent();

                String message = getString(R.string.privacy_settings_reset);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });

        // Sets the button's initial label and visibility before the sound type listener is
        // attached. The listener calls it again after each type change.
        refreshCustomSoundButton(); // refresh text on button

        // Build listener variable - cleaner this way.
        final OnItemSelectedListener listener5 = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String newValue = getResources().getStringArray(R.array.setting_notifications_sounds_type_values)[position];
                int newValueInt = Integer.parseInt(newValue);

                MyApplication application = (MyApplication) getApplication();
                application.putIntPref("settings_notification_sounds_type", newValueInt, true);

                refreshCustomSoundButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };

        // Schedule it.
        // ordinarily refactor into separate method.
        final Spinner soundsTypeSpinner = spinner;
        spinner.post(new Runnable() {
            @Override
            public void run() {
                soundsTypeSpinner.setOnItemSelectedListener(listener5);
            }
        });

        // Notification sounds through (silent mode, vibrate mode,
        // normal mode)
        refreshCompleteSoundVolumeVisibility();
        spinner = findViewById(R.id.dropdown_notification_sounds_through);
        currentVal = String.valueOf(MyApplication.notificationSoundsThrough);
        entries = getResources().getStringArray(R.array.setting_notifications_sounds_through_values);
        for (int i = 0; i < entries.length; i++) {
            String item = entries[i];
            if (item.equals(currentVal))
                spinner.setSelection(i, false);
        }

        // Build listener variable - cleaner this way.
        final OnItemSelectedListener listener6 = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String newValue = getResources().getStringArray(R.array.setting_notifications_sounds_through_values)[position];
                int newValueInt = Integer.parseInt(newValue);

                MyApplication application = (MyApplication) getApplication();
                application.putIntPref("settings_notification_sounds_through", newValueInt, true);

                refreshCompleteSoundVolumeVisibility();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };

        // Schedule it.
        // ordinarily refactor into separate method.
        final Spinner soundsThroughSpinner = spinner;
        spinner.post(new Runnable() {
            @Override
            public void run() {
                soundsThroughSpinner.setOnItemSelectedListener(listener6);
            }
        });

        // Long break interval
        spinner = findViewById(R.id.settings_longbreak_interval);
        String currentVal2 = String.valueOf(application.getLongBreakInterval());
        entries = getResources().getStringArray(R.array.settings_spinner_longbreak_interval);
        for (int i = 0; i < entries.length; i++) {
            String item = entries[i];
            // Interval labels are matched on the number followed by " w", e.g. 4 selects the label
            // starting "4 w".
            if (item.startsWith(currentVal2 + " w"))
                spinner.setSelection(i, false);
        }

        // Build listener variable - cleaner this way.
        final OnItemSelectedListener listener7 = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String newValue = getResources().getStringArray(R.array.values_spinner_longbreak_interval)[position];
                int newValueInt = Integer.parseInt(newValue);

                MyApplication application = (MyApplication) getApplication();
                application.putIntPref("settings_longbreak_interval", newValueInt, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };

        // Schedule it.
        // ordinarily refactor into separate method.
        final Spinner longBreakIntervalSpinner = spinner;
        spinner.post(new Runnable() {
            @Override
            public void run() {
                longBreakIntervalSpinner.setOnItemSelectedListener(listener7);
            }
        });

        // Upload backups to...
        TextView tvUploadbackupstoNote = this.findViewById(R.id.tv_uploadbackupstonote);
        tvUploadbackupstoNote.setText(MyApplication.htmlToSpanned((String)tvUploadbackupstoNote.getText()));

        final LinearLayout linearLayoutUploadBackupsToSetting = findViewById(R.id.hidden_setting_uploadbackupsto);

        spinner = findViewById(R.id.settings_uploadbackupsto);
        entries = getResources().getStringArray(R.array.settings_uploadbackupsto);
        for (int i = 0; i < entries.length; i++) {
            String val = entries[i];
            // The hidden upload row is shown only when the stored choice is found at a position
            // after the first one. Choosing another item later does not change the row's
            // visibility.
            if (val.equals(MyApplication.instance.uploadBackupsTo)) {
                spinner.setSelection(i, false);
                if (i > 0)
                    linearLayoutUploadBackupsToSetting.setVisibility(View.VISIBLE);
            }
        }

        final Spinner uploadBackupsToSpinner = spinner;
        final OnItemSelectedListener listener8 = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                MyApplication application = (MyApplication) getApplication();
                // The selected label text itself is stored, so the stored value and the entries
                // compared above come from the same array.
                application.putStringPref("settings_default_upload", uploadBackupsToSpinner.getItemAtPosition(position).toString(), true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };

        // ordinarily refactor into separate method.
        spinner.post(new Runnable() {
            @Override
            public void run() {
                uploadBackupsToSpinner.setOnItemSelectedListener(listener8);
            }
        });

        // What day week starts on
        spinner = this.findViewById(R.id.settings_week_starts_on);
        // Spinner positions map to week starts: 0 Monday, 1 Sunday, 2 Saturday. Any other stored
        // day falls through to Monday at position 0, and the listener maps any position other than
        // 1 and 2 back to Monday.
        if (MyApplication.weekStartsOn == Calendar.SATURDAY)
            spinner.setSelection(2, false);
        else if (MyApplication.weekStartsOn == Calendar.SUNDAY)
            spinner.setSelection(1, false);
        else // MONDAY
            spinner.setSelection(0, false);

        // Build listener variable - cleaner this way.
        final OnItemSelectedListener listener9 = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                if (position == 2)
                    MyApplication.weekStartsOn = Calendar.SATURDAY;
                else if (position == 1)
                    MyApplication.weekStartsOn = Calendar.SUNDAY;
                else // Monday
                    MyApplication.weekStartsOn = Calendar.MONDAY;

                MyApplication application = (MyApplication) getApplication();
                application.putIntPref("week_starts_on", MyApplication.weekStartsOn, false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };

        // Schedule it.
        // ordinarily refactor into separate method.
        final Spinner weekStartSpinner = spinner;
        spinner.post(new Runnable() {
            @Override
            public void run() {
                weekStartSpinner.setOnItemSelectedListener(listener9);
            }
        });

        // Project sorting
        spinner = findViewById(R.id.settings_project_sorting);
        // currentProjectSortVal is reused here for the project sorting label. The listener saves
        // the selected label and reloads the projects so they appear in the new order.
        currentProjectSortVal = MyApplication.projectSorting;
        entries = getResources().getStringArray(R.array.settings_project_sorting);
        for (int i = 0; i < entries.length; i++) {
            String item = entries[i];
            if (item.equals(currentProjectSortVal))
                spinner.setSelection(i, false);
        }

        // Build listener variable - cleaner this way.
        final OnItemSelectedListener listener10 = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String newProjectSortVal = getResources().getStringArray(R.array.settings_project_sorting)[position];

                MyApplication application = (MyApplication) getApplication();

                // Save value
                MyApplication.projectSorting = newProjectSortVal;
                application.putStringPref("setting-project-sorting", newProjectSortVal, false);
                application.reloadProjects();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };

        // Schedule it.
        // ordinarily refactor into separate method.
        final Spinner projectSortingSpinner = spinner;
        spinner.post(new Runnable() {
            @Override
            public void run() {
                projectSortingSpinner.setOnItemSelectedListener(listener10);
            }
        });

        // Language
        spinner = findViewById(R.id.languageSelection);
        currentVal = MyApplication.languageOverride;
        // The locale codes serve both to find the current language and, through the same captured
        // array, to map the selected position in the listener.
        String [] localeCodes = getResources().getStringArray(R.array.values_spinner_language);
        for (int i = 0; i < localeCodes.length; i++) {
            String item = localeCodes[i];
            if (item.equals(currentVal))
                spinner.setSelection(i, false);
        }

        // Build listener variable - cleaner this way.
        final OnItemSelectedListener listener11 = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String newLocaleValue = localeCodes[position];

                if (newLocaleValue.equals(MyApplication.languageOverride)) {
                    // Do nothing if it is the same as before, so the activity is not
                    // recreated again after it recreates itself.
                    return;
                }

                MyApplication application = (MyApplication) getApplication();

                // Save value
                MyApplication.languageOverride = newLocaleValue;
                application.putStringPref("language_override", newLocaleValue, false);

                MyApplication.refreshRequested = true; // request theme refresh.
                // customLabel, the text of the Custom entry in the duration spinners, is reloaded
                // before the activity is rebuilt in the new language.
                MyApplication.instance.customLabelReload();

                SettingsActivity.this.recreate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };

        // Schedule it.
        // ordinarily refactor into separate method.
        final Spinner languageSpinner = spinner;
        spinner.post(new Runnable() {
            @Override
            public void run() {
                languageSpinner.setOnItemSelectedListener(listener11);
            }
        });

        // Volume settings

        // Complete sound volume
        spinner = findViewById(R.id.settings_completesound_volume);
        currentVal = String.valueOf(application.getCompleteSoundVolume());
        entries = getResources().getStringArray(R.array.settings_spinner_volume);
        // Volume labels are matched as the stored level followed by "0%": level 7 selects the
        // label starting "70%", level 10 the one starting "100%". A level of 0 is not searched
        // for, so the spinner keeps its layout default.
        if (!currentVal.equalsIgnoreCase("0")) {
            for (int i = 0; i < entries.length; i++) {
                String item = entries[i];
                if (item.startsWith(currentVal + "0%"))
                    spinner.setSelection(i, false);
            }
        }

        // Build listener variable - cleaner this way.
        final OnItemSelectedListener listener12 = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String currentVal = getResources().getStringArray(R.array.values_spinner_volume)[position];
                int newVolume = Integer.parseInt(currentVal);

                MyApplication application2 = (MyApplication) getApplication();

                // The volume is written first, then the on/off flag that goes with it: any level
                // above 0 turns the complete sound on, and 0 turns it off.
                application2.putIntPref("settings_completesound_volume", newVolume, false);

                // If new volume > 0, set "complete sound" flag to true.
                if (newVolume > 0)
                    application2.putBooleanPref("settings_completesound", true, true);
                else // newVolume == 0
                    application2.putBooleanPref("settings_completesound", false, true);

                // Plays the complete sound right away so the user hears the new level.
                application2.playPomodoroSound();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };

        // Schedule it.
        final Spinner completeVolumeSpinner = spinner;
        spinner.post(new Runnable() {
            @Override
            public void run() {
                completeVolumeSpinner.setOnItemSelectedListener(listener12);
            }
        });

        // Ticking volume
        spinner = findViewById(R.id.settings_tickingsound_volume);
        currentVal = String.valueOf(application.getTickingVolume());
        entries = getResources().getStringArray(R.array.settings_spinner_volume);
        if (!currentVal.equalsIgnoreCase("0")) {
            for (int i = 0; i < entries.length; i++) {
                String item = entries[i];
                if (item.startsWith(currentVal + "0%"))
                    spinner.setSelection(i, false);
            }
        }

        // Build listener variable - cleaner this way.
        final OnItemSelectedListener listener13 = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String currentVal = getResources().getStringArray(R.array.values_spinner_volume)[position];
                int newVolume = Integer.parseInt(currentVal);

                MyApplication application = (MyApplication) getApplication();

                // Save value
                application.putIntPref("settings_tickingsound_volume", newVolume, true);

                // If new volume > 0, set "ticking sound" flag to true.
                if (newVolume > 0)
                    application.putBooleanPref("settings_tickingsound", true, true);
                else // newVolume == 0
                    application.putBooleanPref("settings_tickingsound", false, true);

                // After the volume and flag are stored, the ticking state is refreshed, and
                // ticking is restarted while countdownState.type is nonzero so the new level is
                // heard.
                application.updateTickingState();

                if (MyApplication.countdownState.type != 0)
                    application.startTickingSound();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };

        // Schedule it.
        final Spinner tickingVolumeSpinner = spinner;
        spinner.post(new Runnable() {
            @Override
            public void run() {
                tickingVolumeSpinner.setOnItemSelectedListener(listener13);
            }
        });

        // Achievement sound volume
        spinner = findViewById(R.id.settings_achievementsound_volume);
        currentVal = String.valueOf(application.getAchievementVolume());
        entries = getResources().getStringArray(R.array.settings_spinner_volume);
        if (!currentVal.equalsIgnoreCase("0")) {
            for (int i = 0; i < entries.length; i++) {
                String item = entries[i];
                if (item.startsWith(currentVal + "0%"))
                    spinner.setSelection(i, false);
            }
        }

        // Build listener variable - cleaner this way.
        final OnItemSelectedListener listener14 = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String currentVal = getResources().getStringArray(R.array.values_spinner_volume)[position];
                int newVolume = Integer.parseInt(currentVal);

                MyApplication application = (MyApplication) getApplication();

                // Save value
                application.putIntPref("settings_achievementsound_volume", newVolume, true);

                // If new volume > 0, set "achievement sound" flag to true.
                if (newVolume > 0)
                    application.putBooleanPref("settings_achievementsound", true, true);
                else // newVolume == 0
                    application.putBooleanPref("settings_achievementsound", false, true);

                // Play a sample achievement sound.
                application.playAchievementSound(1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };

        // Schedule it.
        final Spinner achievementVolumeSpinner = spinner;
        spinner.post(new Runnable() {
            @Override
            public void run() {
                achievementVolumeSpinner.setOnItemSelectedListener(listener14);
            }
        });

        // Note about volumes settings
        TextView tvVolumesNote = this.findViewById(R.id.tv_volumes_note);
        tvVolumesNote.setText(MyApplication.htmlToSpanned((String)tvVolumesNote.getText()));

        // Long break note
        TextView tvLongbreakSettingsNote = this.findViewById(R.id.tv_longbreak_note);
        tvLongbreakSettingsNote.setText(Html.fromHtml((String) tvLongbreakSettingsNote.getText()));
        tvLongbreakSettingsNote.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the long break note counts taps in a static counter that persists across
                // visits to this screen. Once it passes 4, which is the fifth tap counting from
                // zero, the counter goes back to 0, the "since-long-break" preference is set to 0,
                // and a toast is shown.
                MyApplication.longBreakNoteTapCount = MyApplication.longBreakNoteTapCount + 1;
                if (MyApplication.longBreakNoteTapCount > 4) {
                    MyApplication.longBreakNoteTapCount = 0;
                    MyApplication application = (MyApplication) getApplication();
                    application.putIntPref("since-long-break", 0, true);

                    // Show this small easter egg to the user
                    Toast.makeText(getApplicationContext(), "Long break interval counter reset. Bye bye long break. :)", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Crybaby mode
        CheckBox crybabyMode = findViewById(R.id.settings_crbaby_mode);
        // Checkboxes are set to their stored state before their listeners are attached, so this
        // initial setChecked stores nothing.
        if (MyApplication.crybabyMode)
            crybabyMode.setChecked(true);

        crybabyMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MyApplication application = (MyApplication) getApplication();

                application.putBooleanPref("settings_crybaby", isChecked, true);
            }
        });

        // Crybaby mode note
        TextView crybabyModeNote = this.findViewById(R.id.tv_crybaby_note);
        crybabyModeNote.setText(Html.fromHtml((String)crybabyModeNote.getText()));

        // Enable notes
        CheckBox enableNotes = findViewById(R.id.settings_enable_notes);
        if (MyApplication.notesEnabled)
            enableNotes.setChecked(true);

        enableNotes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The static field is updated directly as well as stored, so other screens see the
                // change at once.
                MyApplication.notesEnabled = isChecked;
                MyApplication.instance.putBooleanPref("enable_notes", isChecked, false);
            }
        });

        // Use service
        CheckBox useService = findViewById(R.id.settings_useservice);
        if (MyApplication.useService)
            useService.setChecked(true);

        useService.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MyApplication application = (MyApplication) getApplication();

                application.putBooleanPref("settings_useservice", isChecked, true);
            }
        });

        // Use service note
        TextView useServiceNote = this.findViewById(R.id.useservice_note);
        useServiceNote.setText(Html.fromHtml((String) useServiceNote.getText()));
        useServiceNote.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MyApplication.serviceNoteTapCount = MyApplication.serviceNoteTapCount + 1;
                // Same five-tap pattern as the long break note, with its own counter. Here it
                // reveals the hidden update notification setting for as long as this activity
                // lives.
                if (MyApplication.serviceNoteTapCount > 4) {
                    MyApplication.serviceNoteTapCount = 0;

                    // Show update note setting
                    LinearLayout linearLayoutUpdateNoteSetting = findViewById(R.id.hidden_setting_update_notification);
                    linearLayoutUpdateNoteSetting.setVisibility(View.VISIBLE);
                }
            }
        });

        // Ongoing notification
        final CheckBox ongoingNotification = findViewById(R.id.settings_noongoing);

        // This checkbox works the other way round from its preference. Checked means
        // noOngoingNotification is false, and the listener stores !isChecked under
        // "settings_noongoing_2".
        if (MyApplication.noOngoingNotification == false)
            ongoingNotification.setChecked(true);

        ongoingNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MyApplication application = (MyApplication) getApplication();

                application.putBooleanPref("settings_noongoing_2", !isChecked, true);

                // Reminder alarms are scheduled again because whether an ongoing notification is
                // wanted has changed.
                application.scheduleReminderAlarms(1000);
            }
        });

        // Ongoing notification note
        TextView noongoingNote = findViewById(R.id.noongoing_note);
        noongoingNote.setText(Html.fromHtml((String)noongoingNote.getText()));

        // Vibrate on complete only if device supports it.
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        // Devices without a vibrator get the whole vibration group hidden, and no listener is
        // attached to its checkbox.
        if (v.hasVibrator()) {
            CheckBox vibrateOnComplete = findViewById(R.id.settings_vibrate_on_complete);
            if (application.isVibrateOnComplete())
                vibrateOnComplete.setChecked(true);

            vibrateOnComplete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    MyApplication application = (MyApplication) getApplication();

                    application.putBooleanPref("settings_vibrateoncomplete", isChecked, true);
                }
            });
        }
        else {
            ViewGroup vibrationSettingsGroup = this.findViewById(R.id.vibrationSettingsGroup);
            vibrationSettingsGroup.setVisibility(View.GONE);
        }

        // Turn screen on
        CheckBox turnScreenOn = findViewById(R.id.settings_turnscreenon);
        if (application.isTurnScreenOn())
            turnScreenOn.setChecked(true);

        turnScreenOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MyApplication application = (MyApplication) getApplication();

                application.putBooleanPref("settings_turnscreenon", isChecked, true);
            }
        });

        // Keep screen on
        final LinearLayout linearLayoutOledMode = findViewById(R.id.hidden_setting_oled_mode);

        CheckBox keepScreenOn = findViewById(R.id.settings_keepscreenon);
        // The OLED mode row follows the keep-screen-on state, both here at start and in the
        // listener below.
        if (application.isKeepScreenOn()) {
            keepScreenOn.setChecked(true);
            // Note: this setting is hidden if keeping screen on is disabled.
            linearLayoutOledMode.setVisibility(View.VISIBLE);
        }
        else {
            linearLayoutOledMode.setVisibility(View.GONE);
        }

        keepScreenOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MyApplication application = (MyApplication) getApplication();

                application.putBooleanPref("settings_keepscreenon", isChecked, true);

                if (isChecked) {
                    // Hidden setting option for OLED mode shown only if
                    // "Keep screen on" is enabled.
                    linearLayoutOledMode.setVisibility(View.VISIBLE);
                }
                else {
                    // Turning keep screen on off also turns off the OLED mode and dim screen
                    // preferences and OLED mode itself. Here isChecked is false, so they are never
                    // left on while their option is hidden.
                    linearLayoutOledMode.setVisibility(View.GONE);
                    application.putBooleanPref("settings_enableoledmode", isChecked, true);
                    application.putBooleanPref("dim_screen", isChecked, true);
                    MyApplication.setOledMode(isChecked);
                }
            }
        });
    }

    /**
     * Closes any open duration dialog so its window does not outlive the activity that owns it.
     * Its dismiss listener still runs and rebuilds the spinner before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        // Dismiss that dialog
        if (currentDialog != null && currentDialog.isShowing())
            currentDialog.dismiss();

        super.onDestroy();
    }
}
