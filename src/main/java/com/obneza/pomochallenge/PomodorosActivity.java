/*
 * Runs the main timer screen. It starts and ends work and break countdowns kept in the shared
 * MyApplication.countdownState, and countdownTimer redraws the clock about 31 times a second. A
 * slower 750 ms refreshTimer polls that state, counts idleCountdown down and decides on dimming,
 * full screen and slider notices. Application events arrive through local broadcasts registered in
 * onStart and dropped in onStop, and onStart also rebuilds the project dialog that ProjectLoadTask
 * fills off the main thread. The dialogOpen, modalShowing and sliderShowing flags keep dialogs,
 * sliders and full screen from overlapping; paths that open a dialog set dialogOpen and its close
 * handlers clear it.
 */
package com.obneza.pomochallenge;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The running countdown is read from static MyApplication fields rather than held here, so this
 * screen mirrors the countdown instead of owning it, and onStart can rebuild the timers and
 * receivers around the same countdown.
 */
public class PomodorosActivity extends AppCompatActivity {
    /**
     * Panel shown by showBreakChoice after a work countdown. Its touch listener consumes every
     * touch, so the controls underneath cannot be used until a break choice is made.
     */
    private ViewGroup breakChoiceGroup;
    /**
     * Consent overlay filled and shown by showPrivacyNotice. It swallows touches like the break
     * panel and is looked up again there before being made visible.
     */
    private ViewGroup privacyGroup;

    /**
     * Focus sink inside the project dialog. Moving focus here after Done or Search makes the
     * filter field lose focus, and its focus listener then hides the keyboard.
     */
    private View dummyFocusTarget;
    private TextView timeWorkedToday;
    private Timer countdownTimer;
    private Timer refreshTimer;
    /**
     * Main clock text. Each fast-timer tick writes it, and timerTextHuge copies its text so the
     * two always show the same value.
     */
    private FontFitTextView timerText;
    /**
     * Large copy of the clock. It is never computed on its own and is always set from
     * timerText.getText() right after timerText changes.
     */
    private TextView timerTextHuge;
    /**
     * While true, ticks and the overtime button stop writing the clock, so the last value stays on
     * screen. It is set when a countdown completes and cleared when startCountdownTimer builds a
     * new timer.
     */
    private boolean timerTextFrozen = false;
    /**
     * Shared lock for modal UI. Sliders, the full-screen refresh, idle dimming and the add-project
     * dialog all refuse to act while it is set, so every close path of a dialog must clear it.
     */
    private boolean dialogOpen = false;
    private boolean unusedFlag = false;
    Context activityContext;
    /**
     * Set by rankChangeReceiver and cleared only when the rank slider is tapped away.
     */
    private boolean rankChanged = false;
    /**
     * Only one bottom slider (achievement, rank or notice) may be up at a time. Each slider's
     * slide-out end listener clears this flag.
     */
    private boolean sliderShowing = false;
    /**
     * Set while a notes, add-project or privacy modal is up. It pauses the idle nudges in
     * updateMessageTick so no sound or vibration fires under a modal.
     */
    private boolean modalShowing = false;
    private boolean screenActive = false;
    /**
     * Set in onStart and cleared in onStop. showRunningState animates the panel swap only while it
     * is true, because animations on a hidden window would not be seen.
     */
    private boolean activityVisible = true;

    /**
     * Idle time left, in milliseconds. refreshFullScreen and tickIdleCountdown each subtract 750
     * per refresh tick once past their guards. A refill to 10000 lasts about 14 ticks: after 13
     * ticks 250 ms remain, and the 14th clamps the value to 0.
     */
    private int idleCountdown = 0;
    /**
     * Theme chosen in onCreate. Later code compares it with AppLightTheme to pick light or dark
     * colors for bars and text.
     */
    private int themeResId = 0;
    ActionBar actionBar = null;
    /**
     * Only setFullScreen changes this flag. It switches updateProgressBars between the normal bar
     * and the OLED bar.
     */
    boolean fullScreenActive = false;
    /**
     * The continuous-mode button shows its state through alpha: 1.0 when on, 0.25 or 0.33 when
     * off.
     */
    private ImageButton continuousModeButton = null;
    private ImageButton overtimeButton = null;
    private ImageButton forfeitButton = null;
    private ImageButton warningButton = null;
    private ImageButton notesButton = null;
    private ViewGroup continuousModeContainer = null;
    private ViewGroup overtimeContainer = null;
    Dialog projectDialog;
    /**
     * Set by each refresh tick when countdownState.type is -1. It enables the periodic idle nudge
     * in updateMessageTick.
     */
    private boolean noCountdown = false;
    private RelativeLayout warningButtonContainer;
    /**
     * Number of refresh ticks between idle nudges. The counter has to drop below 0 before a nudge
     * fires, so the real gap is 81 ticks × 750 ms ≈ 60.75 s.
     */
    private final int messageTickPeriod = 80;
    private int messageTicksLeft = messageTickPeriod;
    /**
     * Reset to "none" when a fast timer starts. Each tick then stores the text it computed here,
     * whether or not the clock is frozen.
     */
    public String lastTimeLeftText = "none";
    /**
     * Reset to 0 for each new timer. Ticks 1, 11, 21 and so on also run the heavier button and
     * progress-bar updates.
     */
    public int tickCount = 0; // counts countdown timer ticks
    int redColor = 0xffff0000;
    int blackColor = 0xFF000000;
    /**
     * Used only in full-screen mode. A change from the last seen type restarts the DND pulse, so a
     * switch from work to break turns the red pulse green.
     */
    int lastCountdownType;
    float progressValue = 0.0F;
    /**
     * Mirrors the last value passed to showRunningState. The OLED buttons read it to decide
     * whether to switch full screen at once.
     */
    boolean countdownRunning = false;
    /**
     * Read from the launching intent's extras; it stays false when the intent has no extras.
     */
    private boolean fromNotification = false;
    /**
     * Rows for the project choice dialog. ProjectLoadTask.onPostExecute replaces the whole list on
     * the UI thread, and without a filter index 0 holds the default project.
     */
    ArrayList<Project> projectList = new ArrayList<Project>();
    /**
     * Ids of parent projects listed only because a child matched the filter. The adapter receives
     * them as dimmedIds, and the list is empty whenever the filter is empty.
     */
    ArrayList<Integer> indentedProjectIds = new ArrayList<Integer>();
    /**
     * Cleared in onStart because showProjectDialog then builds a new dialog whose RecyclerView
     * needs the adapter attached again. setupProjectList sets it after attaching.
     */
    boolean adapterInitialized = false;
    /**
     * Countdown type codes compared with CurrentCountdownState.type. Throughout this class a type
     * of -1 means no countdown exists.
     */
    final int countdownTypeWork = 0;
    final int countdownTypeLongBreak = 1;
    final int countdownTypeShortBreak = 2;
    final int stateOff = 0;
    final int stateOn = 1;
    /**
     * Built once on the first finished load. Later loads swap its projects and dimmedIds lists and
     * notify it, so the RecyclerView keeps the same adapter object.
     */
    ProjectListAdapter projectChoiceAdapter;
    private Dialog addProjectDialog;
    private Dialog forfeitDialog;
    private Dialog batteryWarningDialog;
    private Dialog continuousModeWarningDialog;
    private Dialog notesDialog;
    private Dialog reviewNotesDialog;
    /**
     * Color pairs for the DND pulse: red to dark red during work, green to dark green during
     * breaks. Each animation runs from the bright color to the dark one and back.
     */
    final int colorRed = 0xffff0000;
    final int colorDarkRed = 0xFF300000;
    final int colorGreen = 0xFF28B800;
    final int colorDarkGreen = 0xFF145C00;
    RelativeLayout doNotDisturbContainer;
    /**
     * Runs on the DND panel's background color, and activityBarAnimator runs on the bar target's.
     * Both are created by animateBackgrounds and ended by stopAnimations.
     */
    ObjectAnimator doNotDisturbAnimator;
    ObjectAnimator activityBarAnimator;
    RelativeLayout activityBarTarget;
    TextView activityTitleText;
    SquareButton muteButton;
    SquareButton unmuteButton;
    SquareButton oledButton;
    SquareButton oledOffButton;
    RelativeLayout oledButtonsContainer;
    EditText projectFilterEdit;
    ViewGroup projectFilterGroup;
    ImageButton clearFilterButton;
    ImageButton filterSearchButton;
    /**
     * Two-step guard for the void button. The first tap sets it and relabels the button, the
     * second tap voids. Any other break choice, and each rebuild of the break panel, clears it.
     */
    boolean voidConfirmPending = false;
    /**
     * OLED progress group. The pusher and pushee views split a weight of 10000 so a marker slowly
     * drifts across the screen, and progressBarCompleteOledView shows how much of the countdown is
     * done.
     */
    LinearLayout progressBarOled;
    View progressBarOledPusherView;
    RelativeLayout progressBarOledPushee;
    View progressBarCompleteOledView;


    public PomodorosActivity() {
    }

    /**
     * Adds the seconds already spent in a running work countdown to the stored totals, so the
     * figures grow live; breaks add nothing. The average is the stored 7-day total plus that live
     * part, divided by 7 with integer division: 25200 stored and 600 live give 25800 / 7 = 3685 s.
     */
    private void updateTimeStats(){
        long elapsedTime = 0;
        CurrentCountdownState s = MyApplication.countdownState;
        if (s.type == countdownTypeWork) {
            // Duration and time left are both in seconds. For example, 1500 s duration with 900 s
            // left gives 600 s elapsed.
            elapsedTime = s.duration - s.getTimeLeft();
        }
        timeWorkedToday.setText(MyApplication.instance.formatDurationMarkup(MyApplication.instance.workSecondsToday + (int) elapsedTime, false));

        TextView avgTime = findViewById(R.id.tvTimesAverage);
        avgTime.setText(MyApplication.instance.formatDurationMarkup((MyApplication.instance.last7DaysWorkSeconds + (int) elapsedTime) / 7, false));
    }

    /**
     * Checked in onRequestPermissionsResult to recognise the answer to the notification request.
     */
    private final int permissionRequestCode = 1911;

    /**
     * Asks for notification posting only when it is not yet granted, and only on Android 13
     * (TIRAMISU) and later, where POST_NOTIFICATIONS is a runtime permission. On older versions it
     * returns without asking. The answer arrives in onRequestPermissionsResult.
     */
    private void requestNotificationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)  {
                DebugLog.log("about to request permissions");

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        permissionRequestCode);
            }
        }
    }

    /**
     * Runs once per refresh tick. In screen mode 102 with no dialog up, it counts idleCountdown
     * down. When the count reaches 0 it sets near-minimum brightness if a countdown exists and
     * restores system brightness if none does. onUserInteraction refills the count to 10000 and
     * brightens the screen, so the screen dims again about 14 ticks after the last touch.
     */
    private void tickIdleCountdown(){
        if ((this.dialogOpen)) return;
        if ((MyApplication.screenMode != 102)) return; // only tick in dim mode
        int tickLength = 750;
        idleCountdown-=tickLength; // this tick runs once every 750ms or so
        // The clamp keeps the counter at 0 instead of going negative. The check below then passes
        // on every later tick until a touch refills it, so the brightness is applied again each
        // tick.
        if (idleCountdown < 0) idleCountdown = 0;
        if (idleCountdown > 0) return;

        if (MyApplication.countdownState.type != -1) {
            setScreenBrightness(1);
        }else{
            setScreenBrightness(0);
        }
    }

    /**
     * Stops the fast clock timer, but only while a countdown is recorded. With type -1 the timer
     * is left running or stopped as it was.
     */
    private void cancelCountdownTimer(boolean alsoClearState){
        if (MyApplication.countdownState.type != -1) {
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
        }
    }

    /**
     * Shows the OLED toggle pair only when the screen is kept on and the mode is black-screen or
     * 103, the two modes in which setFullScreen will enter full screen.
     */
    void updateOledButtons(){
        if (oledButtonsContainer == null) return;
        if ((MyApplication.instance.shouldKeepScreenOn()) && ((MyApplication.isBlackScreenMode()) || (MyApplication.screenMode == 103))) {
            oledButtonsContainer.setVisibility(View.VISIBLE);
        }else{
            oledButtonsContainer.setVisibility(View.GONE);
        }
    }
    /**
     * Keeps one button of each pair visible: unmute while muted and mute otherwise, OLED-off while
     * OLED mode is on and OLED otherwise. Each click changes its flag and calls this method, which
     * swaps in the partner button.
     */
    void updateMuteButtons(){
        if (MyApplication.muted){
            muteButton.setVisibility(View.GONE);
            unmuteButton.setVisibility(View.VISIBLE);
        }else{
            muteButton.setVisibility(View.VISIBLE);
            unmuteButton.setVisibility(View.GONE);
        }
        if (MyApplication.oledMode){
            oledButton.setVisibility(View.GONE);
            oledOffButton.setVisibility(View.VISIBLE);
        }else{
            oledButton.setVisibility(View.VISIBLE);
            oledOffButton.setVisibility(View.GONE);
        }
    }


    /**
     * Called by the refresh timer to enter or leave full screen automatically. It needs
     * keep-screen-on and either black-screen mode or mode 103, and it counts idleCountdown down.
     * While idle time remains it goes on only if full screen is already on. Then, with OLED mode
     * on, a countdown puts the screen into full screen and no countdown takes it out. Example: a
     * tap refills 10000 and exits full screen; about 14 ticks later a running countdown brings
     * full screen back.
     */
    private void refreshFullScreen(){

        // When the screen is not in full screen and a dialog is open, the method stops here so the
        // dialog is never covered. When full screen is already on, it goes on so the end of a
        // countdown can still take full screen down.
        if ((!fullScreenActive) && (dialogOpen)) return;

        if (! MyApplication.instance.shouldKeepScreenOn()) { return;}

        if (!((MyApplication.isBlackScreenMode()) || (MyApplication.screenMode == 103))) {
            return;
        }

        // in debug mode with OLED mode on, show XX:YY as indicator
        boolean debugIndicator = ((MyApplication.debugMode) && (MyApplication.oledMode));
        if (debugIndicator){
            timerText.setText("XX:YY");
        }

        int tickLength = 750;
        idleCountdown-=tickLength; // this tick runs once every 750ms or so
        if (idleCountdown < 0) idleCountdown = 0;
        // During idle time, an inactive full screen stays off. An active one falls through, so it
        // can still be turned off below once no countdown remains.
        if (idleCountdown > 0){
            if (!fullScreenActive) return;
        }

        // only deal with full screen if OLED mode on
        boolean oledModeOn = MyApplication.oledMode;
        if (!oledModeOn) return;

        // setFullScreen(1) returns at once when full screen is already on, so calling it on every
        // tick makes no further change.
        if ((MyApplication.countdownState != null) && (MyApplication.countdownState.type != -1)) {
            // full screen mode ON
            setFullScreen(1);
        }else{
            // full screen mode OFF
            if (fullScreenActive) {
                setFullScreen(0);
            }
        }
    }

    /**
     * Builds the screen in this order: locale, theme, status bar colors, layout, view lookups,
     * touch and click handlers, then the three reusable dialogs for the continuous-mode warning,
     * the battery warning and forfeiting. Timers and broadcast receivers are started in onStart
     * rather than here, so they follow visibility instead of creation.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Apply saved language preference before inflating UI
        if (!MyApplication.languageOverride.isEmpty()) {
            // The locale is applied before super.onCreate and setContentView, so strings inflated
            // into the layout use the chosen language.
            MyApplication.instance.applyLocale(MyApplication.languageOverride, this);
        }

        super.onCreate(savedInstanceState);

        activityContext = this;

        // The theme has to be set before setContentView, because views read their styled
        // attributes when they are inflated.
        themeResId = MyApplication.getThemeRes();

        // apply theme from prefs immediately
        setTheme(themeResId);

        // From Marshmallow on, the light theme gets a white status bar with dark icons through
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR. Other themes, and the light theme on Lollipop, get the
        // header color, and the light flag is cleared where the platform supports it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if ((themeResId == R.style.AppLightTheme) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white));
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }else{
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.headerbar_bgr));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int flags = getWindow().getDecorView().getSystemUiVisibility();
                    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; // Clear the flag for dark theme
                    getWindow().getDecorView().setSystemUiVisibility(flags);
                }
            }
        }

        setContentView(R.layout.activity_pomodoros);

        // While this screen is in front, the hardware volume keys change the media stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Bundle extras = getIntent().getExtras();
        // A launch intent without extras leaves fromNotification false.
        if (extras != null) {
            fromNotification = extras.getBoolean("fromNotification");
        }

        timerText = findViewById(R.id.tvTimer);
        timerTextHuge = findViewById(R.id.tvTimerHuge);
        timeWorkedToday = findViewById(R.id.tvTimeWorkedToday);

        // show any pending rank change
        showRankSlider();

        breakChoiceGroup = findViewById(R.id.breakChoiceViewGroup);
        breakChoiceGroup.setOnTouchListener(new View.OnTouchListener() {
            // eat touch events so they don't propagate to underlying view
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        privacyGroup = findViewById(R.id.privacyViewGroup);
        privacyGroup.setOnTouchListener(new View.OnTouchListener() {
            // eat touch events so they don't propagate to underlying view
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        continuousModeContainer = findViewById(R.id.btnContinuousMode_container);
        continuousModeButton = findViewById(R.id.btnContinuousMode);
        // Toggles continuous mode when the finger lifts. Turning it off needs no confirmation.
        // Turning it on is immediate if the user has already promised; otherwise the warning
        // dialog opens, and its button completes the change. The alpha shows the state: 1.0 on,
        // 0.25 off.
        continuousModeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                idleCountdown = 10000; // keep screen alive as long as user keeps touching
                int action = e.getAction();
                if (action == MotionEvent.ACTION_UP){
                    if (MyApplication.continuousMode){
                        // disable mode (don't ask)
                        MyApplication.setContinuousMode(false);
                        MyApplication.instance.updateCountdownNotification(true);
                        ((ImageButton) v).setAlpha(0.25F);
                    }else{
                        // enable mode (ask if necessary)
                        if (MyApplication.promised){
                            // no need to ask for confirmation
                            MyApplication.setContinuousMode(true);
                            MyApplication.instance.updateCountdownNotification(true);
                            ((ImageButton) v).setAlpha(1.0F);
                        }else{
                            // asking if user wants mode enabled
                            if ((continuousModeWarningDialog == null) || (continuousModeWarningDialog.isShowing())) {
                                // A missing dialog, or one already showing, drops the tap with no
                                // state change.
                                return false;
                            }else{
                                idleCountdown = 10000; // keep screen alive as long as dialog on screen
                                dialogOpen = true;
                                continuousModeWarningDialog.show(); // ok / no...
                            }
                        }
                    }

                }else if (action == MotionEvent.ACTION_CANCEL) {
                    {
                        ((ImageButton) v).setAlpha(0.25F);
                    }
                }else if (action == MotionEvent.ACTION_DOWN) {
                    // Without an earlier promise, the button stays dim on press until the warning
                    // dialog is accepted.
                    if (MyApplication.promised) {
                        ((ImageButton) v).setAlpha(1.0F);
                    }
                }
                return false;
            }
        });

        // Normal progress bar views. The filled view's layout weight is set out of 1000 in
        // updateProgressBars.
        progressBarFull = findViewById(R.id.progressBarFull);
        progressBarCompleteView = findViewById(R.id.progressBarComplete);

        progressBarOled = findViewById(R.id.progressBarFullOled);
        progressBarOledPusherView = findViewById(R.id.progressBarOledPusher);
        progressBarOledPushee = findViewById(R.id.progressBarOledPushee);
        progressBarCompleteOledView = findViewById(R.id.progressBarCompleteOled);



        warningButtonContainer = findViewById(R.id.warningButtonContainer);
        // Must run after warningButtonContainer is looked up on the line above, because it sets
        // that container's visibility.
        updateWarningButton();
        warningButton = findViewById(R.id.btnWarning);
        warningButton.setAlpha(0.33F);
        notesButton = findViewById(R.id.btnNotes);
        notesButton.setAlpha(0.33F);
        forfeitButton = findViewById(R.id.btnForfeit);
        forfeitButton.setAlpha(0.5F);
        overtimeContainer = findViewById(R.id.btnOvertime_container);
        overtimeContainer.setVisibility(View.GONE);
        overtimeButton = findViewById(R.id.btnOvertime);
        overtimeButton.setAlpha(0.33F);

        // The warning, notes, forfeit, overtime and filter buttons share this touch pattern. On
        // down, it stores a rect one button-size larger on every side; a move outside it cancels
        // the press; up acts only if the press was not cancelled. For a 48×48 button at (100,200),
        // the rect spans 52..196 across and 152..296 down. Returning false leaves normal view
        // handling in place.
        warningButton.setOnTouchListener(new View.OnTouchListener() {
            private boolean cancelled = false;
            private Rect bounds;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                idleCountdown = 10000; // keep screen alive as long as user keeps touching
                int action = e.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    bounds = new Rect(v.getLeft() - v.getWidth(), v.getTop() - v.getHeight(), v.getRight() + v.getWidth(), v.getBottom() + v.getHeight());
                    ((ImageButton) v).setAlpha(1.0F);
                    cancelled = false;
                }else if (action == MotionEvent.ACTION_CANCEL) {
                    {
                        cancelled = true;
                        ((ImageButton) v).setAlpha(0.33F);
                    }
                } else if (action == MotionEvent.ACTION_MOVE) {
                    // getX and getY are relative to the button, so adding left and top puts the
                    // point in the parent's coordinates, the same space as the rect.
                    if (!bounds.contains(v.getLeft() + (int) e.getX(), v.getTop() + (int) e.getY())) {
                        cancelled = true;
                        ((ImageButton) v).setAlpha(0.33F);
                    }
                }else if(action == MotionEvent.ACTION_UP) {
                    // Acts only when no other dialog is open and the press was not cancelled. The
                    // dialog is shown only if it has been built and is not already showing.
                    if (!dialogOpen) {
                        if (!cancelled) {
                            if ((batteryWarningDialog != null) && (!batteryWarningDialog.isShowing())) {
                                idleCountdown = 10000; // keep screen alive as long as dialog on screen
                                dialogOpen = true;
                                // The analytics event is logged only while warningsSeen is still
                                // false, and the flag is set right after.
                                if (!MyApplication.warningsSeen) {MyApplication.instance.logAnalyticsEvent(3);}
                                MyApplication.warningsSeen = true;
                                batteryWarningDialog.show(); // launch dialog if visible state has not been toggled during the press event
                            }
                        }
                    }
                    ((ImageButton) v).setAlpha(0.33F);
                }
                return false;
            }

        });

        // Builds a new note dialog on every accepted press, stamped with the current Unix time in
        // seconds. It holds dialogOpen and modalShowing until the dialog closes, which also pauses
        // idle nudges.
        notesButton.setOnTouchListener(new View.OnTouchListener() {
            private boolean cancelled = false;
            private Rect bounds;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                idleCountdown = 10000; // keep screen alive as long as user keeps touching
                int action = e.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    bounds = new Rect(v.getLeft() - v.getWidth(), v.getTop() - v.getHeight(), v.getRight() + v.getWidth(), v.getBottom() + v.getHeight());
                    ((ImageButton) v).setAlpha(1.0F);
                    cancelled = false;
                }else if (action == MotionEvent.ACTION_CANCEL) {
                    {
                        cancelled = true;
                        ((ImageButton) v).setAlpha(0.33F);
                    }
                } else if (action == MotionEvent.ACTION_MOVE) {
                    if (!bounds.contains(v.getLeft() + (int) e.getX(), v.getTop() + (int) e.getY())) {
                        cancelled = true;
                        ((ImageButton) v).setAlpha(0.33F);
                    }
                }else if(action == MotionEvent.ACTION_UP) {
                    if (!dialogOpen) {
                        if (!cancelled) {
                            idleCountdown = 10000; // keep screen alive as long as dialog on screen
                            dialogOpen = true;
                            modalShowing = true;
                            notesDialog =  MyApplication.instance.buildNoteDialog(activityContext, ((System.currentTimeMillis() / 1000L)));
                            // Cancel and dismiss both reset the flags. A cancelled Dialog runs
                            // both listeners, and resetting twice leaves the same state.
                            notesDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialogOpen = false;
                                    modalShowing = false;
                                }
                            });
                            notesDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    dialogOpen = false;
                                    modalShowing = false;

                                    // After a note closes, the review hint appears only when hints
                                    // are enabled and hint 101 is not yet in shownHintIds.
                                    if ((MyApplication.reviewNotesHint) && (!MyApplication.shownHintIds.contains(101))){
                                        // explain how to review notes, unless already shown
                                        reviewNotesDialog = HintDialog.create(activityContext, 101, "",
                                                getString(R.string.review_notes_hint), getString(R.string.i_promise));
                                        reviewNotesDialog.show();
                                    }
                                }
                            });
                            // Clearing the focus flags and forcing the soft input visible lets the
                            // user type into the note as soon as the dialog opens.
                            Window w = notesDialog.getWindow();
                            if (w != null) {
                                w.clearFlags(
                                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                                w.setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                            notesDialog.show(); // launch dialog if visible state has not been toggled during the press event
                        }
                    }
                    ((ImageButton) v).setAlpha(0.33F);
                }
                return false;
            }

        });

        // Ends the running countdown when the finger lifts. A work countdown under 60 s old is
        // voided at once, an older one asks first through forfeitDialog, and a break ends without
        // asking. Example: 1500 s duration with 1460 s left is 40 s in and ends at once; with 1400
        // s left it is 100 s in and the dialog opens.
        forfeitButton.setOnTouchListener(new View.OnTouchListener() {
            private boolean cancelled = false;
            private Rect bounds;

            @Override
            public boolean onTouch(View v, MotionEvent e) {

                idleCountdown = 10000; // keep screen alive as long as user keeps touching

                int action = e.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    bounds = new Rect(v.getLeft() - v.getWidth(), v.getTop() - v.getHeight(), v.getRight() + v.getWidth(), v.getBottom() + v.getHeight());
                    ((ImageButton) v).setAlpha(1.0F);
                    cancelled = false;
                }else if (action == MotionEvent.ACTION_CANCEL) {
                    {
                        cancelled = true;
                        ((ImageButton) v).setAlpha(0.5F);
                    }
                } else if (action == MotionEvent.ACTION_MOVE) {
                    if (!bounds.contains(v.getLeft() + (int) e.getX(), v.getTop() + (int) e.getY())) {
                        cancelled = true;
                        ((ImageButton) v).setAlpha(0.5F);
                    }
                }else if(action == MotionEvent.ACTION_UP) {
                    CurrentCountdownState s = MyApplication.countdownState;
                    // Nothing happens when no countdown exists or the press was cancelled; only
                    // the alpha is reset.
                    if ((s.type != -1) && (!cancelled)){
                        if (s.type == countdownTypeWork){

                            long timeLeft = s.getTimeLeft();
                            long seconds_from_start = s.duration - timeLeft;

                            if (seconds_from_start < 60){

                                // cancel the timer, return void result, abort countdown
                                cancelCountdownTimer(true);
                                MyApplication.instance.awardAchievement(1);
                                MyApplication.instance.abortCountdown(false);

                                TextView messageText = findViewById(R.id.tvTimerMessage);
                                messageText.setText(R.string.pomodoro_canceled);
                            }else {
                                idleCountdown = 10000; // keep screen alive while dialog open
                                // The confirm label is picked again from a localized array each
                                // time the dialog opens, then uppercased in the default locale.
                                Button confirmForfeitButton = forfeitDialog.findViewById(R.id.btnConfirmForfeit);
                                confirmForfeitButton.setText(MyApplication.instance.getRandomLocalizedString(R.array.forfeit_texts).
                                        toUpperCase(Locale.getDefault()));
                                dialogOpen = true;
                                forfeitDialog.show();
                            }
                        }else{
                            // A break is aborted with no dialog and no achievement, and the center
                            // message changes to a random start message.
                            cancelCountdownTimer(true);
                            MyApplication.instance.abortCountdown(false);
                            TextView messageText = findViewById(R.id.tvTimerMessage);
                            messageText.setText(MyApplication.instance.pickRandomString(MyApplication.startMessages).toUpperCase(Locale.getDefault()));
                        }
                    }
                    ((ImageButton) v).setAlpha(0.5F);
                }

                return false;
            }

        });

        // Adds getOvertimeStep() minutes to a countdown that still has time left. Work is capped
        // at 10800 s in total and every type at 3600 s. With a 10-minute step, a 1500 s work
        // countdown becomes 2100 s, while a 3300 s break cannot grow because 3900 exceeds 3600.
        // After a change, the state is saved and the alarms are scheduled again.
        overtimeButton.setOnTouchListener(new View.OnTouchListener() {
            private boolean cancelled = false;
            private Rect bounds;

            @Override
            public boolean onTouch(View v, MotionEvent e) {


                idleCountdown = 10000; // keep screen alive as long as user keeps touching

                int action = e.getAction();

                if (action == MotionEvent.ACTION_DOWN) {
                    bounds = new Rect(v.getLeft() - v.getWidth(), v.getTop() - v.getHeight(), v.getRight() + v.getWidth(), v.getBottom() + v.getHeight());
                    ((ImageButton) v).setAlpha(1.0F);
                    cancelled = false;
                }else if (action == MotionEvent.ACTION_CANCEL) {
                    {
                        cancelled = true;
                        ((ImageButton) v).setAlpha(0.25F);
                    }
                } else if (action == MotionEvent.ACTION_MOVE) {
                    if (!bounds.contains(v.getLeft() + (int) e.getX(), v.getTop() + (int) e.getY())) {
                        cancelled = true;
                        ((ImageButton) v).setAlpha(0.25F);
                    }
                }else if(action == MotionEvent.ACTION_UP) {
                    if (!cancelled){
                        CurrentCountdownState s = MyApplication.countdownState;
                        if (s != null) {
                            int ctype = s.type;
                            // A countdown whose time has run out is not extended.
                            if (s.getTimeLeft() >  0){
                                // work may run up to 3 hours, breaks up to 1 hour
                                if (((MyApplication.countdownState.type == countdownTypeWork) && (MyApplication.countdownState.duration + (MyApplication.instance.getOvertimeStep() * 60) <= (90 * 60 * 2)))
                                        || (MyApplication.countdownState.duration + (MyApplication.instance.getOvertimeStep() * 60) <= (60 * 60))){
                                    MyApplication.countdownState.duration += MyApplication.instance.getOvertimeStep() * 60;
                                    MyApplication.instance.updateCountdownNotification(false);
                                    // The overtime condition is recorded once, however many
                                    // extensions follow.
                                    if (!(MyApplication.countdownState.activeConditions.contains(Pomodoro.CONDITION_OVERTIME_ENABLED))){
                                        MyApplication.countdownState.activeConditions.add(Pomodoro.CONDITION_OVERTIME_ENABLED);
                                    }
                                    MyApplication.instance.saveCountdownState();
                                    MyApplication.instance.scheduleCountdownAlarms();

                                    // The clock is updated right away rather than waiting for the
                                    // next tick, unless completion has frozen it.
                                    FontFitTextView timerText = findViewById(R.id.tvTimer);

                                    if (!timerTextFrozen) {
                                        timerText.setText(MyApplication.countdownState.getTimeLeftString());
                                        timerTextHuge.setText(timerText.getText());
                                    }
                                }
                            }
                        }
                    }
                    ((ImageButton) v).setAlpha(0.25F);
                }

                return false;
            }

        });


        MyApplication application = (MyApplication) getApplication();

        // Replaces the stock title and home icon with the inflated header_bar view as the action
        // bar's custom view. Zero elevation removes the bar's shadow.
        actionBar = getSupportActionBar();
        actionBar.setElevation(0.0f);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = LayoutInflater.from(this);
        View customActionBarView = inflator.inflate(R.layout.header_bar, null);
        actionBar.setCustomView(customActionBarView);
        actionBar.setDisplayShowCustomEnabled(true);

        muteButton = findViewById(R.id.btnMute);
        muteButton.setAlpha(0.3F);
        // Sets the global mute flag, then calls toggleMute, then redraws so the unmute button
        // takes this button's place.
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idleCountdown = 10000; // keep screen alive

                MyApplication.muted = true ;
                MyApplication.instance.toggleMute();
                updateMuteButtons();
            }
        });

        unmuteButton = findViewById(R.id.btnUnmute);
        unmuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idleCountdown = 10000; // keep screen alive

                MyApplication.muted = false ;
                MyApplication.instance.toggleMute();
                updateMuteButtons();
            }
        });

        oledButton = findViewById(R.id.btnOled);
        oledButton.setAlpha(0.3F);
        oledButton.setVisibility(View.GONE);
        // Enters full screen at once only while a countdown is running; otherwise OLED mode waits
        // for refreshFullScreen. setFullScreen does not check OLED mode, so calling it before
        // setOledMode has the same effect.
        oledButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // set by user on interaction
                if (countdownRunning) {
                    // full screen on
                    setFullScreen(1);
                }

                MyApplication.setOledMode(true);
                updateMuteButtons();
            }
        });

        oledOffButton = findViewById(R.id.btnOledOff);
        oledOffButton.setVisibility(View.GONE);
        // Leaves full screen at once if a countdown is running, then turns OLED mode off, so
        // refreshFullScreen will not bring full screen back.
        oledOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countdownRunning) {
                    // full screen off
                    setFullScreen(0);
                }
                MyApplication.setOledMode(false);
                updateMuteButtons();
            }
        });

        oledButtonsContainer = findViewById(R.id.oledButtonsContainer);

        doNotDisturbContainer = findViewById(R.id.doNotDisturbContainer);
        doNotDisturbContainer.setClickable(true);
        // A tap on the DND panel leaves full screen. The refill to 10000 makes refreshFullScreen
        // wait about 14 ticks before entering full screen again.
        doNotDisturbContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idleCountdown = 10000; // keep screen alive for a while
                // user has clicked on the DND button, turn DND off
                setFullScreen(0);
            }

        });

        RelativeLayout fullScreenContainer = findViewById(R.id.fullScreenContainer);
        fullScreenContainer.setClickable(true);
        // Same exit path as the DND panel, used for the black full-screen cover shown in
        // black-screen mode.
        fullScreenContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idleCountdown = 10000; // keep screen alive for a while
                // user has clicked on the full screen view, turn full screen off
                setFullScreen(0);
            }

        });

        activityBarTarget = findViewById(R.id.activityBarTarget);

        activityBarTarget.setBackgroundColor(getResources().getColor(R.color.activity_bgr));
        // Outside OLED full screen, the hidden bar ignores taps. In OLED full screen, a tap leaves
        // full screen and starts the idle wait again.
        activityBarTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // user has clicked on the hidden action bar, turn full screen off
                if (!MyApplication.oledMode) return;
                if (!fullScreenActive) return;
                idleCountdown = 10000; // keep screen alive for a while
                setFullScreen(0);
            }
        });

        activityTitleText = findViewById(R.id.activityTitle);
        activityTitleText.setText(getResources().getString(R.string.action_pomodoros));

        SquareButton backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        SquareButton helpButton = findViewById(R.id.btnHelp);
        helpButton.setVisibility(View.GONE);

        ViewGroup completedToday = findViewById(R.id.completedToday);
        // In debug mode a tap completes the countdown at once; otherwise it switches the stats
        // between pomodoro counts and hours.
        completedToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idleCountdown = 10000; // keep screen alive for a while
                if (MyApplication.debugMode) {
                    // testing force complete
                    Log.i("pc_", "forcing complete countdown");
                    MyApplication.instance.completeCountdown();
                }else{
                    // toggle hour averages
                    toggleHourAverages();
                }
            }
        });

        ViewGroup averageToday = findViewById(R.id.pomodorosAverage);
        averageToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idleCountdown = 10000; // keep screen alive for a while
                if (MyApplication.debugMode) {
                    // testing: reset stop-pestering-me flag and achievement notifications
                    MyApplication.instance.putBooleanPref("stop-pestering-me", false, true);
                    PomodoroDatabase db = new PomodoroDatabase(getApplicationContext());
                    db.markAllAchievementsUnnotified();
                }else{
                    // toggle hour averages
                    toggleHourAverages();
                }
            }
        });

        ViewGroup ranks = findViewById(R.id.ranksSection);
        // Asks for a user-initiated notice. showNoticeSlider still refuses while another slider or
        // a dialog is up.
        ranks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNoticeSlider(activityContext, true);
                idleCountdown = 10000; // keep screen alive for a while
            }
        });

        TextView startButton = findViewById(R.id.btnStartPomodoro);
        // Always asks for a work countdown; startPomodoro ignores the tap while any countdown
        // exists.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPomodoro(countdownTypeWork);
            }
        });

        ViewGroup projectButton = findViewById(R.id.currentProjectButton);
        // The project dialog is built in onStart. Until it exists, this button does nothing,
        // because both dialogs it can open depend on it.
        projectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                idleCountdown = 10000; // keep screen alive for a while
                if (projectDialog != null) {
                    showAddProjectDialog();
                }
            }
        });

        // This dialog cannot be cancelled, so only its promise button closes it. That button turns
        // the mode on and records and persists the promise, so later enables skip the dialog.
        continuousModeWarningDialog = new Dialog(this, R.style.darkDialogBreakChoice);
        continuousModeWarningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        continuousModeWarningDialog.setContentView(R.layout.dialog_dark_continuous_mode_warning);
        ViewGroup root = continuousModeWarningDialog.findViewById(R.id.root_layout);
        // From Lollipop on, children are clipped to the root's outline, and the window background
        // below is made transparent, so only the layout's own rounded shape shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {root.setClipToOutline(true);}
        continuousModeWarningDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        continuousModeWarningDialog.setCancelable(false);
        TextView text = continuousModeWarningDialog.findViewById(R.id.tvContinuousModeWarning);
        String s = getResources().getString(R.string.continuous_mode_warning);
        text.setText(MyApplication.htmlToSpanned(s));
        Button ok = continuousModeWarningDialog.findViewById(R.id.btnIPromiseNotToWhine);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                idleCountdown = 10000; // keep screen alive for a while
                // when dialog done, set continuous mode on

                MyApplication.setContinuousMode(true);
                MyApplication.promised = true;
                MyApplication.instance.putBooleanPref("promised",  MyApplication.promised, false);
                MyApplication.instance.updateCountdownNotification(true);
                continuousModeButton.setAlpha(1.0F);
                continuousModeWarningDialog.dismiss();
                dialogOpen = false;
            }
        });

        // Holds three warning groups, and updateWarningGroups shows one of them: blocked
        // notifications, exact alarms not allowed, or battery advice. It can be cancelled by back
        // or an outside tap. Every button dismisses it, clears dialogOpen and recomputes the
        // warning button.
        batteryWarningDialog = new Dialog(this, R.style.darkDialogBreakChoice);
        batteryWarningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        batteryWarningDialog.setContentView(R.layout.dialog_dark_battery_optimization_warning);
        batteryWarningDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        batteryWarningDialog.setCancelable(true);
        root = batteryWarningDialog.findViewById(R.id.root_layout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {root.setClipToOutline(true);}
        batteryWarningDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialogOpen = false;
            }
        });
        text = batteryWarningDialog.findViewById(R.id.tvBatteryOptimizationWarning);
        s = getResources().getString(R.string.battery_optimization_warning);
        text.setText(MyApplication.htmlToSpanned(s));
        Button btnShowMeHow = batteryWarningDialog.findViewById(R.id.btnShowMeHow);
        // Clears and persists the late-finish flag, which removes the battery condition from
        // updateWarningButton. It then opens a help page chosen from the uppercased
        // Build.MANUFACTURER: the first substring branch that matches appends its path, and an
        // unlisted maker gets the base page. If no app can handle the view intent, a toast shows
        // the address instead.
        btnShowMeHow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MyApplication.lateFinish = false;
                MyApplication.instance.putBooleanPref("late_finish", MyApplication.lateFinish, false);
                batteryWarningDialog.dismiss();
                dialogOpen = false;

                updateWarningButton();

                String baseURL = "https://dontkillmyapp.com";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                String preURL = "";
                String manufacturer = Build.MANUFACTURER.toUpperCase();
                if (manufacturer.contains("HUAWEI")) {
                    preURL = preURL + "/huawei";
                }
                else if (manufacturer.contains("SAMSUNG")) {
                    preURL = preURL + "/samsung";
                }
                else if (manufacturer.contains("ONEPLUS")) {
                    preURL = preURL + "/oneplus";
                }
                else if (manufacturer.contains("XIAOMI") || manufacturer.contains("REDMI")) {
                    preURL = preURL + "/xiaomi";
                }
                else if (manufacturer.contains("MEIZU")) {
                    preURL = preURL + "/meizu";
                }
                else if (manufacturer.contains("ASUS")) {
                    preURL = preURL + "/asus";
                }
                else if (manufacturer.contains("WIKO")) {
                    preURL = preURL + "/wiko";
                }
                else if (manufacturer.contains("OPPO")) {
                    preURL = preURL + "/oppo";
                }
                else if (manufacturer.contains("NOKIA")) {
                    preURL = preURL + "/nokia";
                }
                else if (manufacturer.contains("SONY")) {
                    preURL = preURL + "/sony";
                }
                else if (manufacturer.contains("LENOVO")) {
                    preURL = preURL + "/lenovo";
                }
                else if (manufacturer.contains("PIXEL") || manufacturer.contains("NEXUS") || manufacturer.contains("GOOGLE")) {
                    preURL = preURL + "/google";
                }
                String fullURL = baseURL + preURL;
                browserIntent.setData(Uri.parse(fullURL));
                try{
                    startActivity(browserIntent);
                    MyApplication.instance.logAnalyticsEvent(4);
                }catch(ActivityNotFoundException ex){
                    Toast.makeText(getApplicationContext(), "Web browser not found or misconfigured. Visit " + fullURL, Toast.LENGTH_LONG).show();
                }
            }
        });
        Button btnHideThisWarning = batteryWarningDialog.findViewById(R.id.btnHideThisWarning);
        // Sets and persists batteryOptimizationNotice, so the battery condition in
        // updateWarningButton stays false even if late finishes happen again.
        btnHideThisWarning.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MyApplication.lateFinish = false;
                MyApplication.instance.putBooleanPref("late_finish", MyApplication.lateFinish, false);
                MyApplication.batteryOptimizationNotice = true;
                MyApplication.instance.putBooleanPref("battery_optimization_notice", MyApplication.batteryOptimizationNotice, false);
                batteryWarningDialog.dismiss();
                dialogOpen = false;
                updateWarningButton();
            }
        });
        text = batteryWarningDialog.findViewById(R.id.tvExactAlarmsWarning);
        s = getResources().getString(R.string.exact_alarms_warning);
        text.setText(MyApplication.htmlToSpanned(s));

        Button btnGoToExactAlarmsSetting = batteryWarningDialog.findViewById(R.id.btnGoToExactAlarmsSetting);
        // On Android 12 (S) and later, this opens the system screen for this package's exact-alarm
        // permission. Earlier versions only show a toast.
        btnGoToExactAlarmsSetting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                {
                    Intent alarmsIntent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:"+getPackageName()));
                    startActivity(alarmsIntent);
                }else{
                    Toast.makeText(getApplicationContext(), "Please allow setting alarms in your device's app settings for Productivity Challenge Timer", Toast.LENGTH_LONG).show();
                }
                batteryWarningDialog.dismiss();
                dialogOpen = false;
                updateWarningButton();
            }
        });

        Button btnDontCare = batteryWarningDialog.findViewById(R.id.btnDontCare);
        btnDontCare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                batteryWarningDialog.dismiss();
                dialogOpen = false;
                updateWarningButton();
            }
        });


        Button btnGoToNotificationsSetting = batteryWarningDialog.findViewById(R.id.btnGoToNotificationsSetting);
        // On Android 8 (O) and later, this opens the app's notification settings page. Earlier
        // versions open the general app details page for this package.
        btnGoToNotificationsSetting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, MyApplication.instance.getPackageName());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+getPackageName()));
                    startActivity(intent);
                }
                batteryWarningDialog.dismiss();
                dialogOpen = false;
                updateWarningButton();
            }
        });


        Button btnDontCareAboutNotifications = batteryWarningDialog.findViewById(R.id.btnDontCareAboutNotifications);
        btnDontCareAboutNotifications.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                batteryWarningDialog.dismiss();
                dialogOpen = false;
                updateWarningButton();
            }
        });


        // Built once and reused. The forfeit button shows it for work countdowns at least 60 s
        // old, and the completion receiver closes it if the countdown finishes first.
        forfeitDialog = new Dialog(this, R.style.darkDialogForfeit);
        forfeitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        forfeitDialog.setContentView(R.layout.dialog_dark_forfeit);
        forfeitDialog.setCancelable(true);
        root = forfeitDialog.findViewById(R.id.root_layout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {root.setClipToOutline(true);}
        forfeitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        forfeitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialogOpen = false;
            }
        });

        forfeitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogOpen = false;
            }
        });
        // The confirm button checks again that a countdown exists, then voids it the same way as
        // the under-60 s path: it stops the timer, awards the achievement and aborts the
        // countdown.
        btnShowMeHow = forfeitDialog.findViewById(R.id.btnConfirmForfeit);
        btnShowMeHow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (MyApplication.countdownState.type != -1) {
                    cancelCountdownTimer(true);
                    MyApplication.instance.awardAchievement(1);
                    MyApplication.instance.abortCountdown(false);
                    forfeitDialog.dismiss();
                    dialogOpen = false;
                    TextView messageText = findViewById(R.id.tvTimerMessage);
                    messageText.setText(R.string.pomodoro_canceled);
                }
            }
        });
        btnHideThisWarning = forfeitDialog.findViewById(R.id.btnNoForfeit);
        btnHideThisWarning.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                idleCountdown = 10000; // keep screen alive for a while
                dialogOpen = false;
                forfeitDialog.dismiss();
            }
        });

        // Shows a notice slider while this flag is false. The flag is then set in memory and
        // persisted, so reopening the screen skips the slider until the flag is cleared again.
        if (!MyApplication.promotionMotivationNoticeToday) {
            showNoticeSlider(this, true);
            MyApplication.promotionMotivationNoticeToday = true;
            MyApplication.instance.putBooleanPref("promotion-motivation-notice-today", true, false);
        }

        updateProgressBars(); // redraw progress bars with the right colors etc...
    }


    /**
     * Overrides only this window's brightness. Type 1 sets 0.001, near the bottom of the 0..1
     * range; any other value hands control back to the system setting through
     * BRIGHTNESS_OVERRIDE_NONE.
     */
    public void setScreenBrightness(int type) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (type == 1){
            lp.screenBrightness = 0.001F;
        }
        else {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }
        getWindow().setAttributes(lp);
    }
    /**
     * dialogOpen is cleared even when there is no dialog, which also releases the lock that
     * showAddProjectDialog takes.
     */
    public void dismissProjectDialog() {
        if (projectDialog != null) {
            projectDialog.dismiss();
        }
        dialogOpen = false;
    }

    /**
     * Accepts 0 to leave, 1 to enter and 2 to toggle. It needs keep-screen-on, and entering also
     * needs black-screen mode or mode 103. Asking for the current state returns early, so the
     * progress bars are laid out again only on a real change. Black-screen mode shows the
     * full-screen cover; mode 103 shows the DND panel with a pulsing color.
     */
    public void setFullScreen(int state) {
        if (! MyApplication.instance.shouldKeepScreenOn()){
            return;
        }

        if (!((MyApplication.isBlackScreenMode()) || (MyApplication.screenMode == 103))) {
            if (state == 1){
                // do not set full screen if DND not on
                return;
            }
        }

        // A toggle becomes the opposite of fullScreenActive: 2 while full screen is on becomes 0,
        // and 2 while it is off becomes 1.
        if (state == 2) {
            // toggle
            if (fullScreenActive) {
                state = 0;
            }else{
                state = 1;
            }
        }

        // if we're already full screen or not full screen as desired, return
        if ((state == 1) && (fullScreenActive)) return;
        if ((state == 0) && (!fullScreenActive)) return;

        RelativeLayout fullScreenContainer = findViewById(R.id.fullScreenContainer);
        RelativeLayout activityBar = findViewById(R.id.activityBar);
        RelativeLayout activityBarTarget = findViewById(R.id.activityBarTarget);


        // Leaving full screen reverses the entering branch: window and system-UI flags are
        // restored, both covers are hidden, the pulse stops, the bar target gets its normal color
        // back and the activity bar shows again.
        if (state == 0) {
            // turn full screen off

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            // get back to non full screen
            if (fullScreenContainer != null) {
                fullScreenContainer.setVisibility(View.GONE);
            }
            doNotDisturbContainer.setVisibility(View.GONE);
            stopAnimations();
            activityBarTarget.setBackgroundColor(getResources().getColor(R.color.activity_bgr));
            activityBar.setVisibility(View.VISIBLE);
            fullScreenActive = false;
        }else if (state == 1) {
            if (MyApplication.instance.shouldKeepScreenOn()) {
                // turn full screen on
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                activityBarTarget.setBackgroundColor(getResources().getColor(R.color.black));
                // Before KitKat there is no immersive-sticky mode. From KitKat on,
                // IMMERSIVE_STICKY with FULLSCREEN and HIDE_NAVIGATION hides both system bars, and
                // a swipe shows them only briefly without clearing the flags.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    getWindow().getDecorView().setSystemUiVisibility(View.GONE);
                } else {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
                // Only one cover is shown. Black-screen mode takes precedence, and mode 103 gets
                // the animated DND panel.
                if (MyApplication.isBlackScreenMode()) {
                    fullScreenContainer.setVisibility(View.VISIBLE);
                    doNotDisturbContainer.setVisibility(View.GONE);
                    stopAnimations();
                }else if (MyApplication.screenMode == 103){
                    doNotDisturbContainer.setVisibility(View.VISIBLE);
                    fullScreenContainer.setVisibility(View.GONE);
                    startDndAnimation();
                }
                activityBar.setVisibility(View.GONE);
                fullScreenActive = true;
            }
        }
        // fullScreenActive has just changed, so the bars are redrawn on the OLED bar or the normal
        // bar to match.
        updateProgressBars();
    }



    /**
     * Closes every dialog this screen owns before it goes away. In debug mode, dismissAllDialogs
     * also shortens a running work countdown to about 30 s.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();

        dismissAllDialogs();
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause(){
        super.onPause();
    }


    /**
     * Refreshes the project name shown, then starts a work unit so the pending unit follows the
     * newly chosen project.
     */
    private BroadcastReceiver projectChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateProjectNameText();
            MyApplication.instance.startWorkUnit(); // new project might have changed the pending workunit
        }
    };


    /**
     * Redraws the rank, the 7-day pomodoro average and the time stats when the application reports
     * a new average.
     */
    private BroadcastReceiver averageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateRankText();
            updateTimeStats();
        }
    };

    /**
     * When the day changes, reloads today's count and the 7-day average from the application.
     * Integer and Float toString give the raw numbers, for example "3" and "2.5".
     */
    private BroadcastReceiver newDayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MyApplication application = (MyApplication) getApplication();
            Integer newPomodorosToday = application.getPomodorosToday();
            Float newSevenDayAverage = application.getSevenDayAverage();
            TextView pomodorosToday = findViewById(R.id.tvPomodorosToday);
            pomodorosToday.setText(newPomodorosToday.toString());
            TextView pomodorosAverage = findViewById(R.id.tvPomodorosAverage);
            pomodorosAverage.setText(newSevenDayAverage.toString());
            updateTimeStats();
        }
    };

    /**
     * Only sets rankChanged. Showing the rank slider happens in the refresh tick, which polls the
     * pending rank notice.
     */
    private BroadcastReceiver rankChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.log("rankChangeReceived=true");
            rankChanged = true;
        }
    };

    /**
     * Switches the screen to running state with animation, then starts the fast timer for the type
     * carried by the broadcast.
     */
    private BroadcastReceiver countdownStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The type is -1 when the extra is missing. It only selects the forfeit or skip icon
            // in updateActionButton.
            Integer countdownType = intent.getIntExtra("countdown-type", -1);
            // update ui if required
            showRunningState(true, true);
            onCountdownStarted(countdownType);
        }
    };

    /**
     * Rewrites the count only when its text changes. A missing extra shows -1.
     */
    private BroadcastReceiver pomodorosTodayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Integer newPomodorosToday = intent.getIntExtra("pomodoros-today", -1);
            TextView pomodorosToday = findViewById(R.id.tvPomodorosToday);
            if (!pomodorosToday.getText().equals(newPomodorosToday.toString())) {
                pomodorosToday.setText(newPomodorosToday.toString());
            }
            updateTimeStats();
        }
    };

    /**
     * Returns the screen to the stopped panel with animation and refreshes the time stats, which
     * then drop the live work seconds.
     */
    private BroadcastReceiver countdownAbortedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // restore ui to stopped state
            showRunningState(false, true);
            updateTimeStats();
        }
    };

    /**
     * Handles the end of any countdown. The clock freezes at its last text and the fast timer
     * stops. Unless pro continuous mode is on, full screen ends, system brightness returns and the
     * stopped panel shows; with it on, these are left as they are. A finished work countdown also
     * closes any forfeit dialog and shows the break choice.
     */
    private BroadcastReceiver countdownCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (countdownTimer != null){
                 countdownTimer.cancel();
            }
            timerTextFrozen = true;
            int countdownType = intent.getIntExtra("countdown-type", -1);
            cancelCountdownTimer(true);
            if (fullScreenActive) {
                if ((!MyApplication.proUnlocked) || (!MyApplication.continuousMode)) {
                    // turn full screen off
                    setFullScreen(0);
                }
            }

            if ((!MyApplication.proUnlocked) || (!MyApplication.continuousMode)) {
                setScreenBrightness(0);
            }

            TextView messageText = findViewById(R.id.tvTimerMessage);
            if (countdownType == countdownTypeWork) {
                messageText.setText(R.string.pomodoro_complete);

                // A forfeit dialog still open when work completes is closed, so it cannot void a
                // countdown that has already ended.
                if (forfeitDialog != null) {
                    forfeitDialog.dismiss();
                    dialogOpen = false;
                }

                showBreakChoice();
            }else{
                String lastMessage = "DON'T LOSE MOMENTUM!";
                messageText.setText(lastMessage);
            }
            updateTimeStats();

            if ((!MyApplication.proUnlocked) || (!MyApplication.continuousMode)) {
                showRunningState(false, true);
            }
        }
    };

    /**
     * Also refreshes the notes button. Every non-work type, including -1, gets the skip icon.
     */
    private void updateActionButton(int countdownType) {
        updateNotesButton();
        if (countdownType == countdownTypeWork) {
            forfeitButton.setImageResource(R.drawable.ic_button_forfeit);
        }else {
            getResources().getString(R.string.skip_break);
            forfeitButton.setImageResource(R.drawable.ic_button_skip);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps each hidden view's space, so the swapped views appear in
     * the same place without moving the layout.
     */
    private void setStatsMode(boolean hours){
        RelativeLayout completedToday = findViewById(R.id.pomodorosCompletedToday);
        RelativeLayout timeWorkedToday = findViewById(R.id.timeWorkedToday);
        TextView averageTimes = findViewById(R.id.tvTimesAverage);
        TextView averagePomodoros = findViewById(R.id.tvPomodorosAverage);

        if (hours) {
            // times mode
            completedToday.setVisibility(View.INVISIBLE);
            timeWorkedToday.setVisibility(View.VISIBLE);

            averagePomodoros.setVisibility(View.INVISIBLE);
            averageTimes.setVisibility(View.VISIBLE);
        }else{
            // pomodoro mode
            completedToday.setVisibility(View.VISIBLE);
            timeWorkedToday.setVisibility(View.INVISIBLE);

            averagePomodoros.setVisibility(View.VISIBLE);
            averageTimes.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads MyApplication.overtimeStep, while the tap handler adds getOvertimeStep(). A step of 0
     * or less hides the button.
     */
    private void updateOvertimeButton(){
        long timeLeft = MyApplication.countdownState.getTimeLeft();

        if (MyApplication.overtimeStep > 0){
            CurrentCountdownState s = MyApplication.countdownState;
            // Shown while time left is above 1 s and one more step keeps the duration at most
            // 10800 s for work or 3600 s otherwise, as the tap handler allows. Example: 6000 s of
            // work plus 10 minutes gives 6600, so the button shows.
            if ((s != null) && (overtimeContainer != null)){
                int ctype = s.type;
                // only show while adding overtime keeps work under 3 hours and breaks under 1 hour
                if ((timeLeft > 1) && (((ctype == countdownTypeWork) && (MyApplication.overtimeStep * 60 + s.duration <= (90 * 60 * 2)))
                        || (s.duration + MyApplication.overtimeStep * 60 <= (60 * 60)))) {

                    // Visibility is set only when it changes, since the fast timer calls this
                    // method every 10 ticks.
                    if (overtimeContainer.getVisibility() == View.GONE) {
                        overtimeContainer.setVisibility(View.VISIBLE);
                    }
                    return;
                }
            }
        }
        if (overtimeContainer != null) {
            if (overtimeContainer.getVisibility() == View.VISIBLE) {
                overtimeContainer.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Filled part of the normal progress bar. Its layout weight out of 1000 is the share of the
     * countdown already done.
     */
    View progressBarCompleteView;
    LinearLayout progressBarFull;
    /**
     * In normal mode, the filled bar's weight is 1000 minus time left over duration times 1000,
     * clamped to 1000. For example, 1500 s with 600 s left gives 1000 − 400 = 600. Time past zero
     * would push the value over 1000, so the clamp caps it, and a duration of 0 gives 0. In full
     * screen the method also moves the OLED pusher and restarts the DND pulse when the countdown
     * type changes.
     */
    private void updateProgressBars(){
        if (fullScreenActive) {

            CurrentCountdownState s = MyApplication.countdownState;
            if (s != null) {
                // A type change seen while in full screen restarts the pulse in the new type's
                // colors.
                if (lastCountdownType != s.type) {
                    startDndAnimation();
                }
                lastCountdownType = MyApplication.countdownState.type;
            } else {
                lastCountdownType = -1;
            }

            // moving pusher within a half hour window
            int factor = 8000;
            float t = System.currentTimeMillis() % 1800000L;
            // The pusher travels over a 1,800,000 ms cycle, outward in the first half and back in
            // the second. At t = 450,000, the size is 450000 / 1.8e6 × 8000 = 2000. At t =
            // 1,350,000 it is 6000, which the mirror step below turns into 2000.
            int oledSize = (int) (t / 1.8E06F * (float) factor);
            if (t > 900000.0F) {
                // progress from right to left instead
                oledSize = factor - oledSize;
            }

            LinearLayout.LayoutParams pOled = (LinearLayout.LayoutParams) progressBarOledPusherView.getLayoutParams();
            // The pusher's weight runs from 0 to 8000 and the pushee takes the rest of 10000. At
            // mid-cycle, with an oledSize of 4000, the split is 8000 to 2000.
            pOled.weight = oledSize * 2;

            LinearLayout.LayoutParams pOledPushee = (LinearLayout.LayoutParams) progressBarOledPushee.getLayoutParams();

            pOledPushee.weight = 10000.0F - pOled.weight;

            progressBarOledPusherView.setLayoutParams(pOled);
            progressBarOledPushee.setLayoutParams(pOledPushee);

            LinearLayout.LayoutParams pOledCompleted = (LinearLayout.LayoutParams) progressBarCompleteOledView.getLayoutParams();

            s = MyApplication.countdownState;
            if (s.duration > 0) {
                pOledCompleted.weight = Math.min(1000.0F, 1000.0F - (float) s.getTimeLeft() / s.duration * 1000.0F);
            }else{
                pOledCompleted.weight = 0.0F;
            }

            progressBarCompleteOledView.setLayoutParams(pOledCompleted);

        }else{
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) progressBarCompleteView.getLayoutParams();
            CurrentCountdownState s = MyApplication.countdownState;
            if (s.duration > 0) {
                p.weight = Math.min(1000.0F, 1000.0F - (float) s.getTimeLeft() / s.duration * 1000.0F);
            }else{
                p.weight = 0.0F;
            }
            progressBarCompleteView.setLayoutParams(p);
        }
    }

    /**
     * Sets countdownRunning, recolors both bar pairs and sets the title for work, break or
     * stopped, then swaps the running and stopped panels. With animate on and the screen visible,
     * the current panel fades out and the other fades in from the fade-out's end listener.
     * Otherwise the swap is immediate and alpha is reset to 1.
     */
    @SuppressLint("NewApi")
    private void showRunningState(Boolean running, Boolean animate){
        ViewGroup timerRunning = findViewById(R.id.timerRunning);
        final RelativeLayout timerStopped = findViewById(R.id.timerStopped);

        countdownRunning = running;

        int barColor = R.color.bright_positive;
        int barColorFull = R.color.dimmer_negative;

        if (themeResId == R.style.AppLightTheme){
            barColorFull = R.color.header_bar_divider_color_light;
        }

        String page_title = getResources().getString(R.string.action_pomodoros);

        // Work uses the negative bar color. The light theme keeps its light divider as the
        // background bar, and the dark theme uses the work color for it.
        if ((running) && (MyApplication.countdownState.type == countdownTypeWork)){
            barColor = R.color.bright_negative;
            if (themeResId == R.style.AppLightTheme){
                barColorFull = R.color.header_bar_divider_color_light;
            }else{
                barColorFull = R.color.full_bar_work;
            }
            page_title = getResources().getString(R.string.working);
        }else{
            // on a break
            if ((running) && ((MyApplication.countdownState.type == countdownTypeShortBreak)
                    || (MyApplication.countdownState.type == countdownTypeLongBreak))){
                barColor = R.color.complete_green;
                barColorFull = R.color.complete_green_darker;
                page_title = getResources().getString(R.string.on_a_break);
            }
        }

        updateProjectNameText();

        progressBarCompleteView.setBackgroundColor(getResources().getColor(barColor));
        progressBarFull.setBackgroundColor(getResources().getColor(barColorFull));
        progressBarCompleteOledView.setBackgroundColor(getResources().getColor(barColor));
        progressBarOled.setBackgroundColor(getResources().getColor(barColorFull));

        if (running) {
            progressBarCompleteView.setVisibility(View.VISIBLE);
        }else{
            progressBarCompleteView.setVisibility(View.GONE);
        }
        activityTitleText.setText(page_title);

        updateNotesButton();
        if ((continuousModeButton != null) && (overtimeButton != null)){
            if (MyApplication.proUnlocked ) {
                continuousModeContainer.setVisibility(View.VISIBLE);
            }else{
                continuousModeContainer.setVisibility(View.GONE);
            }

            updateOvertimeButton();
        }
        if (animate && activityVisible) {
            Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_fade_out);
            final Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_fade_in);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    if (running) {
                        timerStopped.setVisibility(View.GONE);
                        timerRunning.startAnimation(fadeIn);
                        timerRunning.setVisibility(View.VISIBLE);
                    }else{
                        timerRunning.setVisibility(View.GONE);
                        timerStopped.setAnimation(fadeIn);
                        timerStopped.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // When running, the fade starts only if the stopped panel is showing. When stopping,
            // the running panel always fades out first.
            if (running){
                if (timerStopped.getVisibility() == View.VISIBLE) {
                    timerStopped.startAnimation(fadeOut);
                }
            }else{
                timerRunning.startAnimation(fadeOut);
            }
        }else{

            if (running) {
                timerStopped.setVisibility(View.GONE);
                timerRunning.setVisibility(View.VISIBLE);
                timerRunning.setAlpha(1.0F);
            }else{
                timerRunning.setVisibility(View.GONE);
                timerStopped.setVisibility(View.VISIBLE);
                timerStopped.setAlpha(1.0F);
            }
        }
    }

    /**
     * Empties the clock so the first tick writes a fresh value, then starts the fast timer for the
     * running countdown.
     */
    private void onCountdownStarted(int countdownType) {
        updateActionButton(countdownType);
        timerText = findViewById(R.id.tvTimer);
        timerText.setText("");
        timerTextHuge = findViewById(R.id.tvTimerHuge);
        timerTextHuge.setText(timerText.getText());

        screenActive = true;
        startCountdownTimer();
    }

    /**
     * The 7-day average is always refreshed. The rank text is skipped in crybabyMode, and also
     * when the rank index falls outside rank_names.
     */
    private void updateRankText(){
        MyApplication application = (MyApplication) getApplication();
        Float newSevenDayAverage = application.getSevenDayAverage();
        TextView pomodorosAverage = findViewById(R.id.tvPomodorosAverage);
        pomodorosAverage.setText(newSevenDayAverage.toString());

        if (MyApplication.crybabyMode) return;

        TextView rankView = findViewById(R.id.tvRank);
        Integer rankIndex = application.getCurrentRank();
        String[] rankNames = getResources().getStringArray(R.array.rank_names);
        if (rankNames.length > rankIndex){
            if (rankNames[rankIndex] != null) {
                rankView.setText(rankNames[rankIndex].toUpperCase(Locale.getDefault()));
            }
        }
    }

    /**
     * With no countdown and no modal up, this plays the completion sound, vibrates if enabled and
     * picks a new idle message once per period. A running countdown keeps resetting the counter.
     */
    private void updateMessageTick(){

        if (MyApplication.crybabyMode) return;
        if (modalShowing) return;

        if (noCountdown) {
            // Counting from 80 down to −1 takes 81 refresh ticks, about 60.75 s at 750 ms, between
            // nudges.
            messageTicksLeft = messageTicksLeft - 1;
            if (messageTicksLeft < 0) {
                messageTicksLeft = messageTickPeriod;
                if (MyApplication.instance.isCompleteSoundEnabled()) {
                    MyApplication.instance.playBreakSound(true);
                }
                if (MyApplication.instance.isVibrateOnComplete()) {
                    MyApplication.instance.vibrateLong();
                }
                // change the message as well
                TextView messageText = findViewById(R.id.tvTimerMessage);
                messageText.setText(MyApplication.instance.pickRandomString(MyApplication.idleMessages).toUpperCase(Locale.getDefault()));
            }
        }else{
            // not active countdown
            messageTicksLeft = messageTickPeriod;
        }
    }

    /**
     * Starts a 750 ms fixed-rate Timer with no initial delay. java.util.Timer runs its tasks on
     * its own thread, so each tick posts its work to the UI thread. Each tick, in order: records
     * whether a countdown exists, handles the idle nudge, shows sliders, preloads an ad, updates
     * stats, then handles full screen and dimming. onStop cancels the timer and onStart creates a
     * new one.
     */
    private void startRefreshTimer(){
        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (MyApplication.countdownState.type == -1){
                            noCountdown = true;
                        }else{
                            noCountdown = false;
                            // A countdown started elsewhere, for example by a notification action,
                            // shows up here as a type other than −1 while the screen is still
                            // stopped. The running panel is then restored unless
                            // runningStateHidden is set.
                            if (!countdownRunning){
                                // countdown is running again, show progress bar etc
                                if (!MyApplication.runningStateHidden) {
                                    showRunningState(true, true);
                                }
                            }
                        }
                        updateMessageTick();
                        showRankSlider();

                        // show any unnotified achievements etc
                        showAchievementSlider();

                        // preload interstitial ad if required
                        if (MyApplication.interstitialAdCount < 1){
                            // An interstitial ad is loaded only while interstitialAdCount is below
                            // 1.
                            MyApplication.instance.loadInterstitialAd();
                        }

                        updateTimeStats();
                        refreshFullScreen();
                        tickIdleCountdown();
                    }
                });
            }
        }, 0, 750);
    }



    /**
     * Takes one achievement from the database whose notification is still pending; a value above 0
     * means one was found. The slider stays until tapped. The tap slides it out and marks that
     * achievement notified, so a later tick can show the next one. When nothing is shown, the
     * method tries a non-user notice instead.
     */
    private void showAchievementSlider(){

        if ((sliderShowing)||(dialogOpen)||(MyApplication.crybabyMode)||(MyApplication.slidersHidden)) return;
        PomodoroDatabase db = new PomodoroDatabase(getApplicationContext());
        final int achievementId = db.getUnnotifiedAchievementId();
        boolean sliderShown = false;

        // An id of 0 or less means nothing is pending. A found id whose achievement cannot be
        // resolved also falls through to the notice slider.
        if (achievementId > 0){
            MyApplication application = (MyApplication) getApplication();
            final Achievement ach = application.getAchievementById(achievementId);
            if (ach != null){
                XmlResourceParser sliderXml = getResources().getLayout(R.layout.achievement_slider);
                final ViewGroup achievementSlider = findViewById(R.id.achievement_slider);
                achievementSlider.removeAllViews(); // clear previous slider
                LayoutInflater inflater = getLayoutInflater();
                View sliderView = inflater.inflate(sliderXml, achievementSlider, false);
                achievementSlider.addView(sliderView, 0);
                ViewGroup root = achievementSlider.findViewById(R.id.root_layout);
                root.setClipToOutline(true);
                TextView title = achievementSlider.findViewById(R.id.tvAchievementTitle);
                title.setText(ach.get_title());
                TextView message = achievementSlider.findViewById(R.id.tvAchievementDescription);
                message.setText(Html.fromHtml(ach.get_description()));
                final Animation animationSlideInBottom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_in_bottom);
                achievementSlider.setVisibility(View.VISIBLE);
                sliderShowing = true;
                if (application.isAchievementSoundEnabled()) {
                    application.playAchievementSound(2);
                }
                achievementSlider.startAnimation(animationSlideInBottom);
                final Animation animationSlideOutBottom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_out_bottom);
                animationSlideOutBottom.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        achievementSlider.removeAllViews(); // clear previous slider
                        achievementSlider.setVisibility(View.GONE);
                        sliderShowing = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                achievementSlider.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setOnClickListener(null); // prevent double slide
                        v.startAnimation(animationSlideOutBottom);
                        if (MyApplication.instance.isAchievementSoundEnabled()) {
                            MyApplication.instance.playDefaultSwoosh();
                        }
                        db.markAchievementNotified(achievementId);
                    }
                });
                sliderShown = true;
            }
        }

        db.close();
        if (!sliderShown){
            // no achievement to show, show a notice instead
            showNoticeSlider(this, false);
        }
    }

    /**
     * Shows a pending promotion or demotion. It is skipped during work countdowns and while any
     * slider or dialog is up. The notice stays pending until the slider is tapped, which sets it
     * to "none", so a skipped call is simply tried again on the next refresh tick.
     */
    private void showRankSlider() {

        if (MyApplication.instance == null) return;
        if ((MyApplication.countdownState != null) && (MyApplication.countdownState.type == countdownTypeWork)) return;

        if ((sliderShowing)||(dialogOpen)||(MyApplication.crybabyMode)||(MyApplication.slidersHidden)) return;

        String notice = MyApplication.instance.getPendingRankNotice();

        if (notice.equals("promotion") || notice.equals("demotion")) {

            Integer rankIndex = MyApplication.instance.getCurrentRank();
            String[] rankNames = getResources().getStringArray(R.array.rank_names);

            // Promotion and demotion use different slider layouts, and each takes its two texts
            // from random localized arrays.
            XmlResourceParser sliderXml = getResources().getLayout(R.layout.promotion_slider);

            String msg;
            String msg2;
            if (notice.equals("promotion")){
                msg = MyApplication.instance.getRandomLocalizedString(R.array.you_have_been_promoted);
                msg2 = MyApplication.instance.getRandomLocalizedString(R.array.promotion_motivationals);
            }else if (notice.equals("demotion")){
                msg = MyApplication.instance.getRandomLocalizedString(R.array.you_have_been_demoted);
                msg2 = MyApplication.instance.getRandomLocalizedString(R.array.demotion_motivationals);
                sliderXml = getResources().getLayout(R.layout.demotion_slider);
            }else{
                msg2 = "";
                msg = "Your rank is currently ";
            }

            final ViewGroup rankSlider = findViewById(R.id.notification_slider);
            rankSlider.removeAllViews(); // clear previous slider
            LayoutInflater inflater = getLayoutInflater();
            View sliderView  = inflater.inflate(sliderXml, rankSlider, false);
            rankSlider.addView(sliderView, 0);
            ViewGroup root = rankSlider.findViewById(R.id.root_layout);
            root.setClipToOutline(true);
            TextView message = rankSlider.findViewById(R.id.tvSliderText);
            message.setText(msg);
            TextView newRank = rankSlider.findViewById(R.id.tvNewRankText);
            newRank.setText(rankNames[rankIndex].toUpperCase(Locale.getDefault()));
            message = rankSlider.findViewById(R.id.tvSliderText2);
            message.setText(Html.fromHtml(msg2));
            final Animation animationSlideInBottom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_in_bottom);
            rankSlider.setVisibility(View.VISIBLE);
            rankSlider.startAnimation(animationSlideInBottom);

            if (MyApplication.instance.isAchievementSoundEnabled()) {
                if (notice.equals("promotion")){
                    MyApplication.instance.playRankEarnedSound(2);
                }
                if (notice.equals("demotion")){
                    MyApplication.instance.playRankLostSound(2);
                }
            }

            sliderShowing = true;

            final Animation animationSlideOutBottom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_out_bottom);
            animationSlideOutBottom.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    rankSlider.removeAllViews(); // clear previous slider
                    rankSlider.setVisibility(View.GONE);
                    sliderShowing = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            rankSlider.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setOnClickListener(null); // prevent double slide
                    if (MyApplication.instance.isAchievementSoundEnabled()) {
                        MyApplication.instance.playDefaultSwoosh();
                    }
                    MyApplication.instance.setPendingRankNotice("none");
                    rankChanged = false;
                    v.startAnimation(animationSlideOutBottom);
                }
            });
        }
    }


    /**
     * Kept so a repeat call can close a still-showing offer before building a new one.
     */
    Dialog oledOfferDialog;

    /**
     * Asks how the screen should behave during countdowns. It is skipped when the offer is hidden,
     * when it was already answered (except in debug mode), while a dialog is up, when the mode is
     * already 101, 102 or 103, or during work. The dialog cannot be cancelled, so one of its five
     * choices must be taken.
     */
    private void showOledOffer(){
        if ((MyApplication.oledOfferHidden) || ((MyApplication.respondedOledOffer) && (!MyApplication.debugMode)) || (dialogOpen)) return;
        int DND = 103;
        if ((MyApplication.screenMode == DND) || (MyApplication.screenMode == 102) || (MyApplication.screenMode == 101)) return;

        if (MyApplication.countdownState != null){
            if (MyApplication.countdownState.type == countdownTypeWork) {
                // don't offer during a work countdown
                return;
            }
        }

        // A still-showing earlier offer is closed first, so only one offer is ever on screen.
        if (oledOfferDialog != null){
            if (oledOfferDialog.isShowing()){
                oledOfferDialog.dismiss();
            }
        }

        oledOfferDialog = new Dialog(this, R.style.darkDialogBreakChoice);
        oledOfferDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        oledOfferDialog.setContentView(R.layout.dialog_dark_oled_offer);
        oledOfferDialog.setCancelable(false);
        oledOfferDialog.setCanceledOnTouchOutside(false);
        oledOfferDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialogOpen = false;
            }
        });
        oledOfferDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        ViewGroup root = oledOfferDialog.findViewById(R.id.root_layout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {root.setClipToOutline(true);}

        TextView text = oledOfferDialog.findViewById(R.id.tvOLEDOffer);
        text.setText(getResources().getString(R.string.the_screen_question));
        Button choice = oledOfferDialog.findViewById(R.id.btnScreenQuestionDefault);

        choice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyOledChoice(100);
            }
        });

        choice = oledOfferDialog.findViewById(R.id.btnScreenQuestionKeepOn);
        choice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyOledChoice(104);
            }
        });

        choice = oledOfferDialog.findViewById(R.id.btnScreenQuestionDim);
        choice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyOledChoice(102);
            }
        });

        choice = oledOfferDialog.findViewById(R.id.btnScreenQuestionOLED);
        choice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyOledChoice(101);
            }
        });

        choice = oledOfferDialog.findViewById(R.id.btnScreenQuestionDND);
        choice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyOledChoice(103);
            }
        });

        oledOfferDialog.show();
    }

    /**
     * Saves the answer. Choice 104 is stored as screen mode 100 with keep-screen-on set to true,
     * so "keep on" and default differ only in that flag. Every choice except 100 also turns OLED
     * mode on. For example, 104 gives mode 100, keepScreenOn true and OLED on, while 100 gives
     * mode 100, keepScreenOn false and leaves OLED as it was.
     */
    private void applyOledChoice(int choice) {
        MyApplication.respondedOledOffer = true;
        MyApplication.instance.putBooleanPref("responded_oled_offer", MyApplication.respondedOledOffer, false);
        MyApplication.screenMode = (choice == 104)? 100 : choice;
        MyApplication.instance.putIntPref("screen_during_countdowns", MyApplication.screenMode, false);
        MyApplication.instance.keepScreenOn = choice != 100;
        MyApplication.instance.putBooleanPref("settings_keepscreenon", MyApplication.instance.keepScreenOn, false);

        if ((choice != 100)){
            MyApplication.setOledMode(true); // on by default for non-default choices
        }

        if ((oledOfferDialog != null) && (oledOfferDialog.isShowing())) {
            oledOfferDialog.dismiss();
            dialogOpen = false;
        }
        updateMuteButtons();
        updateOledButtons();
    }

    /**
     * Shows the text returned by buildPromotionText; an empty string means no notice is due. It is
     * blocked by any slider, dialog, crybabyMode or hidden sliders, and during work unless
     * noticesDuringCountdown is set. A tap on a notice that was not user-initiated records today
     * as the promotion-notice day.
     */
    private void showNoticeSlider(final Context context, final boolean userInitiated) {

        if ((sliderShowing)||(dialogOpen)||(MyApplication.crybabyMode)||(MyApplication.slidersHidden)) return;
        if ((MyApplication.countdownState != null) && MyApplication.countdownState.type == countdownTypeWork) {
            if (!MyApplication.noticesDuringCountdown) return; // lock notices out during active work countdowns
        }

        String notice = MyApplication.instance.buildPromotionText(context, userInitiated);
        if (notice.equals("")){
            // nothing to show
            return;
        }

        XmlResourceParser sliderXml = getResources().getLayout(R.layout.notice_slider);
        final ViewGroup noticeSlider = findViewById(R.id.notice_slider);
        noticeSlider.removeAllViews(); // clear previous slider
        LayoutInflater inflater = getLayoutInflater();
        View sliderView = inflater.inflate(sliderXml, noticeSlider, false);
        noticeSlider.addView(sliderView, 0);
        ViewGroup root = noticeSlider.findViewById(R.id.root_layout);
        root.setClipToOutline(true);
        TextView message = noticeSlider.findViewById(R.id.tvNoticeText);
        message.setText(Html.fromHtml(notice));
        final Animation animationSlideInBottom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_in_bottom);
        noticeSlider.setVisibility(View.VISIBLE);
        sliderShowing = true;

        noticeSlider.startAnimation(animationSlideInBottom);

        if (MyApplication.instance.isAchievementSoundEnabled()) {
            MyApplication.instance.playSwooshSound(1);
        }

        // save whether the promotion notice was shown today
        MyApplication.instance.putBooleanPref("promotion-chance-notice-today", MyApplication.promotionChanceNoticeToday, false);

        final Animation animationSlideOutBottom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_out_bottom);
        animationSlideOutBottom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                noticeSlider.removeAllViews(); // clear previous slider
                noticeSlider.setVisibility(View.GONE);
                sliderShowing = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        noticeSlider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The in-memory flag set here is persisted by the next showNoticeSlider call,
                // which saves it just before sliding in.
                if (!userInitiated) {
                    MyApplication.promotionNoticeDay = MyApplication.currentDay;
                    MyApplication.promotionChanceNoticeToday = true;
                }
                v.setOnClickListener(null); // prevent double slide
                v.startAnimation(animationSlideOutBottom);

                if (MyApplication.instance.isAchievementSoundEnabled()) {
                    MyApplication.instance.playDefaultSwoosh();
                }
            }
        });
    }


    /**
     * Sets a new layout manager on every call. The adapter is attached only once per onStart;
     * later calls just notify it that the data changed.
     */
    private void setupProjectList(){
        if (projectDialog != null){
            RecyclerView projectsListing = projectDialog.findViewById(R.id.rvProjectsListing);
            projectsListing.setLayoutManager(new LinearLayoutManager(this));

            if (!adapterInitialized){
                projectsListing.setAdapter(projectChoiceAdapter);
                adapterInitialized = true;
            }else{
                projectChoiceAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Takes the dialogOpen lock before choosing a dialog, and each branch's dialog releases it
     * when closed. When the add-project conditions fail, the project choice dialog opens instead,
     * so projectDialog must already exist.
     */
    void showAddProjectDialog() {

        if (dialogOpen) return;
        dialogOpen = true; // ensure any addproject dialogs don't spawn a redundant dialog

        // The add-project dialog needs: only the default project listed, no filter, no running
        // work, and room under projectLimit.
        if ((projectList.size() <= 1) && (MyApplication.projectFilter.isEmpty())
                && (MyApplication.countdownState.type != countdownTypeWork) // don't show add project dialog while countdown active
                && (MyApplication.projectLimit > MyApplication.instance.projects.size())) {
            idleCountdown = 10000; // keep screen alive as long as dialog on screen
            modalShowing = true;
            addProjectDialog = MyApplication.instance.buildProjectNameDialog(activityContext);
            addProjectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dialogOpen = false;
                    modalShowing = false;
                    // Projects are reloaded only while projectsFirstLoad is still true, that is,
                    // before any ProjectLoadTask has finished in this process.
                    if (projectsFirstLoad) {
                        reloadProjects();
                    }
                }
            });
            addProjectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogOpen = false;
                    modalShowing = false;
                    if (projectsFirstLoad) {
                        reloadProjects();
                    }
                }
            });
            RelativeLayout root = addProjectDialog.findViewById(R.id.root_layout);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                root.setClipToOutline(true);
            }
            addProjectDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            addProjectDialog.show();
        }else{
            ViewGroup root = projectDialog.findViewById(R.id.root_layout);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                root.setClipToOutline(true);
            }
            projectDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            projectDialog.show();
        }
    }

    /**
     * Builds the rows for the project dialog on a background thread and hands them to the UI
     * thread in onPostExecute, which also sets the dialog's notice groups and adapter. Rows are
     * ongoing top-level projects, each followed by its ongoing direct children. Deeper levels and
     * other statuses are never listed.
     */
    private class ProjectLoadTask extends AsyncTask<Void, Void, Integer> {

        private Context context;
        private ArrayList<Project> builtProjects;
        private ArrayList<Integer> builtIndentedIds;

        public ProjectLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            // load all projects

            // display only as many projects as the current license allows
            // further projects are kept in the db but not shown in the project selection dialog

            // Built aside and handed to the screen in onPostExecute, which never reads half-built lists.
            ArrayList<Project> projectList = builtProjects = new ArrayList<Project>();
            ArrayList<Integer> indentedProjectIds = builtIndentedIds = new ArrayList<Integer>();

            // first, build array list according to license mode

            ArrayList<Project> allowedProjects = new ArrayList<Project>();
            int n;
            int projectsCounter = 0;

            // In free mode only the first projectLimit projects, in stored order, are
            // considered. The rest stay in the database but are not offered.
            for (Project p: MyApplication.instance.projects) {
                // With projectLimit 3 and no pro unlock, only the first three stored projects are
                // considered, even if some of them are finished and will be filtered out below.
                if ((MyApplication.proUnlocked) || (projectsCounter < MyApplication.projectLimit)){
                allowedProjects.add(p);
                projectsCounter++;
                }
            }

            ArrayList<Integer> completedProjects = new ArrayList<Integer>();

            n = allowedProjects.size();
            for (int i=0;i<n;i++) {
                Project p1 = allowedProjects.get(i);
                // With a filter, a top-level project whose lowercase name contains the filter is
                // added as a plain row. One that gets in only because a child matches is added and
                // recorded in indentedProjectIds. For example, with filter "rep", parent "Work"
                // and child "Reports", Work is added and marked, then Reports follows. Without
                // pro, the filter is ignored and every allowed project passes.
                if ((p1.getParentID() < 1) && (p1.getStatus() == Project.STATUS_ONGOING)) {
                    // p1 is an open top-level project
                    if (((!MyApplication.proUnlocked) || (MyApplication.projectFilter.isEmpty())
                            || (p1.getName().toLowerCase().contains(MyApplication.projectFilter.toLowerCase())))
                            && !(completedProjects.contains(p1.getID()))) {
                        projectList.add(p1);
                        completedProjects.add(p1.getID());
                        while (indentedProjectIds.contains(p1.getID())) {
                            indentedProjectIds.remove(p1.getID());
                        }
                    }
                    for (int ii=0; ii < n; ii++){
                        Project p2 = allowedProjects.get(ii);
                        if ((p2.getID() != p1.getID()) && (p2.getParentID() == p1.getID()) &&
                                (p2.getStatus() == Project.STATUS_ONGOING)) {
                            // p2 is an open child of p1
                            if  ((!MyApplication.proUnlocked) || (MyApplication.projectFilter.isEmpty())
                                    || (p2.getName().toLowerCase().contains(MyApplication.projectFilter.toLowerCase()))) {
                                if (!(completedProjects.contains(p1.getID()))){
                                    projectList.add(p1);
                                    completedProjects.add(p1.getID());
                                    indentedProjectIds.add(p1.getID());
                                }
                                if (!(completedProjects.contains(p2.getID()))) {
                                    projectList.add(p2);
                                    completedProjects.add(p2.getID());
                                    while (indentedProjectIds.contains(p2.getID())) {
                                        indentedProjectIds.remove(p2.getID());
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (MyApplication.projectFilter.isEmpty()){
                // if the filter is empty, we don't have indented ids, this is not a search result
                indentedProjectIds.clear();
            }

            // The return value is not used. The lists reach the UI thread through the task's
            // builtProjects and builtIndentedIds fields.
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // These assignments set the activity's fields on the UI thread, so the adapter and
            // dialog only ever see finished lists.
            projectList = builtProjects;
            indentedProjectIds = builtIndentedIds;

            // Needs projectDialog to exist when the task finishes. showProjectDialog creates the
            // dialog before it starts a load.
            RecyclerView rvProjectsListing = projectDialog.findViewById(R.id.rvProjectsListing);
            ViewGroup noProjectsDefinedGroup = projectDialog.findViewById(R.id.noProjectsDefinedGroup);
            ViewGroup projectChoiceTitlebar = projectDialog.findViewById(R.id.projectChoiceTitlebar);
            ViewGroup projectChangeProNoticeGroup = (ViewGroup) projectDialog.findViewById(R.id.projectChangeProNoticeGroup);
            ViewGroup projectChangePostSubscriptionNoticeGroup = (ViewGroup) projectDialog.findViewById(R.id.projectChangeProBlockGroup);

            if (MyApplication.proUnlocked){
                projectChangeProNoticeGroup.setVisibility(View.GONE);
                projectChangePostSubscriptionNoticeGroup.setVisibility(View.GONE);
            }else{
                projectChangeProNoticeGroup.setVisibility(View.VISIBLE);
                projectChangePostSubscriptionNoticeGroup.setVisibility(View.VISIBLE);
            }

            if (MyApplication.projectFilter.isEmpty()){
                // prepend default project only if we aren't looking at search results
                projectList.add(0, MyApplication.instance.defaultProject);
            }

            // Only the default project and no filter means the user has no projects, so the list
            // is replaced by the empty-state notice.
            if ((projectList.size() == 1) && (MyApplication.projectFilter.isEmpty())){
                // hide list view and show no projects added notice instead
                noProjectsDefinedGroup.setVisibility(View.VISIBLE);
                rvProjectsListing.setVisibility(View.GONE);
                projectChoiceTitlebar.setVisibility(View.GONE);
                projectChangeProNoticeGroup.setVisibility(View.GONE);
            }else{
                projectChoiceTitlebar.setVisibility(View.VISIBLE);
                noProjectsDefinedGroup.setVisibility(View.GONE);
                rvProjectsListing.setVisibility(View.VISIBLE);
                if (!MyApplication.proUnlocked){
                    projectChangeProNoticeGroup.setVisibility(View.VISIBLE);
                }
            }

            // The first load creates the adapter; later loads swap its lists in place and notify
            // it.
            if (projectChoiceAdapter == null) {
                projectChoiceAdapter = new ProjectListAdapter(context, R.layout.row_projects_listing_choose, projectList, false, indentedProjectIds);
            }else {
                projectChoiceAdapter.projects = projectList;
                projectChoiceAdapter.dimmedIds = indentedProjectIds;
                projectChoiceAdapter.notifyDataSetChanged();
            }

            projectsFirstLoad = false;
            setupProjectList();

            updateProjectNameText();
        }
    }

    /**
     * Static, so once any load finishes in the process, later instances of this screen also treat
     * the first load as done.
     */
    static boolean projectsFirstLoad = true;
    /**
     * Starts a new task on every call. AsyncTask.execute runs tasks one at a time on its serial
     * executor, so fast typing in the filter queues loads that finish in order, and the last one
     * wins.
     */
    private void reloadProjects(){
        ProjectLoadTask task = new ProjectLoadTask(this);
        task.execute();
    }

    /**
     * Closes every dialog this screen owns and clears modalShowing. In debug mode it also shortens
     * a running work countdown, saves that change and schedules the alarms again.
     */
    protected void dismissAllDialogs(){
        if (forfeitDialog != null) {
            forfeitDialog.dismiss();
        }
        if (continuousModeWarningDialog != null) {
            continuousModeWarningDialog.dismiss();
        }
        if (batteryWarningDialog != null) {
            batteryWarningDialog.dismiss();
        }
        if (addProjectDialog != null) {
            addProjectDialog.dismiss();
        }
        if (notesDialog != null) {
            notesDialog.dismiss();
        }
        if ((reviewNotesDialog != null) && (reviewNotesDialog.isShowing())) {
            reviewNotesDialog.dismiss();
        }
        modalShowing = false;
        // debug mode: let the running work countdown finish in 30 seconds
        if (MyApplication.debugMode){
            if ((MyApplication.countdownState != null) && (MyApplication.countdownState.type == countdownTypeWork)){
                long oldDurationLeft = MyApplication.countdownState.getTimeLeft();
                // Both start stamps move earlier by the time left minus 30 s. For example, with
                // 1200 s left they move back by 1170 s.
                MyApplication.countdownState.time_started_elapsed_realtime -= oldDurationLeft - 30L;
                MyApplication.countdownState.time_started -= oldDurationLeft - 30L;
                MyApplication.instance.updateCountdownNotification(false); // refresh countdown state
                MyApplication.instance.saveCountdownState();
                MyApplication.instance.scheduleCountdownAlarms();
            }
        }
        // The fast clock timer is stopped as well, since no dialog is left to return to.
        cancelCountdownTimer(false);
    }

    /**
     * Runs after onStart and on every return to the front. It checks for a new day, restores the
     * continuous-mode button's alpha, redraws the running or stopped state without animation and
     * picks the warning groups. It then shows the privacy notice if still pending, otherwise any
     * rank slider.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.instance.checkNewDay();
        if (continuousModeButton != null) {
            continuousModeButton.setAlpha(0.33F);
            if (MyApplication.continuousMode){
                continuousModeButton.setAlpha(1.0F);
            }
        }

        // update all displays
        CurrentCountdownState s = MyApplication.countdownState;
        // A countdown whose time has run out counts as stopped here, so a finished countdown never
        // reopens the running panel.
        if ((s.type == -1) || (s.getTimeLeft() <= 0)) {
            showRunningState(false, false);
        } else {
            showRunningState(true, false);
        }

        updateWarningGroups(); // show only the relevant sections of the warning dialog

        if (MyApplication.privacyNoticePending) {
            showPrivacyNotice();
        }else {
            showRankSlider();
        }
    }

    /**
     * Shown while agreedPrivacy is below 3. It first turns analytics and personalized ads off and
     * persists that, so leaving without answering keeps them off, and it clears
     * privacyNoticePending so later resumes skip it. The overlay has short, ads and analytics
     * pages, each with a scroll view and a landscape layout; the null checks let either layout
     * lack some of them.
     */
    private void showPrivacyNotice() {
        if (isFinishing()){
            return;
        }

        if (MyApplication.agreedPrivacy < 3){
            // initialize default values on pop up
            MyApplication.allowedAnalytics = false; // disable analytics even if user does not take any action...
            MyApplication.instance.putBooleanPref("allowed_analytics",  MyApplication.allowedAnalytics, false);

            MyApplication.personalizedAds = false;
            MyApplication.instance.putBooleanPref("personalized_ads",  MyApplication.personalizedAds, false); // off by default

            MyApplication.privacyNoticePending = false; // don't display popup on subsequent onResume

            dialogOpen = true;
            modalShowing = true;

            TextView text = findViewById(R.id.tvPrivacyText);
            if (MyApplication.proUnlocked) {
                text.setText(Html.fromHtml(getResources().getString(R.string.privacy_notice_pro_text)));
            }else{
                text.setText(Html.fromHtml(getResources().getString(R.string.privacy_notice_text)));
            }


            Button viewPrivacyPolicyButton = findViewById(R.id.button_view_privacy_policy);
            viewPrivacyPolicyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    String url = getString(R.string.privacy_policy_url, String.valueOf(3));
                    browserIntent.setData(Uri.parse(url));
                    try{
                        startActivity(browserIntent);
                    }catch(ActivityNotFoundException ex){
                        Toast.makeText(getApplicationContext(), getString(R.string.browser_not_found, url), Toast.LENGTH_LONG).show();
                    }
                }
            });

            final ScrollView scrollShort = findViewById(R.id.privacyShortScrollView);
            if (scrollShort!=null) scrollShort.setVisibility(View.VISIBLE);
            final ScrollView scrollAnalytics = findViewById(R.id.privacyCustomScrollViewAnalytics);
            if (scrollAnalytics!=null) scrollAnalytics.setVisibility(View.GONE);
            final ScrollView scrollAds = findViewById(R.id.privacyCustomScrollViewAds);
            if (scrollAds!=null) scrollAds.setVisibility(View.GONE);
            final LinearLayout shortLand = findViewById(R.id.privacy_short_land);
            if (shortLand!=null) shortLand.setVisibility(View.VISIBLE);
            final LinearLayout adsLand = findViewById(R.id.privacy_ads_land);
            if (adsLand!=null) adsLand.setVisibility(View.GONE);
            final LinearLayout analyticsLand = findViewById(R.id.privacy_analytics_land);
            if (analyticsLand!=null) analyticsLand.setVisibility(View.GONE);


            Button moreOptionsButton = findViewById(R.id.button_customize_privacy);
            // Leaves the short page. Pro users go straight to the analytics page, and everyone
            // else sees the ads page first.
            moreOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (scrollShort!=null) scrollShort.setVisibility(View.GONE);
                    if (shortLand!=null) shortLand.setVisibility(View.GONE);

                    if (MyApplication.proUnlocked) {
                        // skip ads offer page for pro mode
                        if (scrollAnalytics!=null) scrollAnalytics.setVisibility(View.VISIBLE);
                        if (analyticsLand!=null) analyticsLand.setVisibility(View.VISIBLE);
                    }else{
                        if (scrollAds!=null) scrollAds.setVisibility(View.VISIBLE);
                        if (adsLand!=null) adsLand.setVisibility(View.VISIBLE);
                    }
                }
            });

            Button disableAnalyticsButton = findViewById(R.id.button_disable_analytics);
            // Sets agreedPrivacy to 3 so the notice is not shown again, persists analytics off
            // together with the ads choice made on the ads page, then starts analytics and ads
            // again with the new values.
            disableAnalyticsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // turn off analytics consent dialog
                    idleCountdown = 10000; // keep screen alive as long as dialog on screen
                    privacyGroup.setVisibility(View.GONE);
                    modalShowing = false;
                    dialogOpen = false;
                    //
                    // disable analytics:
                    //

                    MyApplication.allowedAnalytics = false;
                    MyApplication.agreedPrivacy = 3;
                    MyApplication.instance.putIntPref("agreedPrivacy",  3, false);
                    MyApplication.instance.putBooleanPref("allowed_analytics",  MyApplication.allowedAnalytics, false);
                    MyApplication.instance.putBooleanPref("personalized_ads",  MyApplication.personalizedAds, false);
                    MyApplication.instance.initAnalytics(); // (de)activate analytics as required
                    MyApplication.instance.initAds();
                }
            });

            Button allowAnalyticsButton = findViewById(R.id.button_allow_analytics);
            allowAnalyticsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // turn off analytics consent dialog
                    idleCountdown = 10000; // keep screen alive as long as dialog on screen
                    privacyGroup.setVisibility(View.GONE);
                    modalShowing = false;
                    dialogOpen = false;
                    //
                    // enable analytics:
                    //
                    MyApplication.allowedAnalytics = true;
                    MyApplication.agreedPrivacy = 3;
                    MyApplication.instance.putIntPref("agreedPrivacy",  3, false);
                    MyApplication.instance.putBooleanPref("allowed_analytics",  MyApplication.allowedAnalytics, false);
                    MyApplication.instance.putBooleanPref("personalized_ads",  MyApplication.personalizedAds, false);
                    MyApplication.instance.initAnalytics(); // (de)activate analytics as required
                    MyApplication.instance.initAds();
                }
            });

            Button personalizedButton = findViewById(R.id.button_personalized_ads);
            // Changes only the in-memory ads choice. It is persisted when one of the analytics
            // buttons finishes the flow.
            personalizedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // allow personalized ads, then show the analytics page
                    MyApplication.personalizedAds = true;
                    if (scrollShort!=null) scrollShort.setVisibility(View.GONE);
                    if (scrollAds!=null) scrollAds.setVisibility(View.GONE);
                    if (scrollAnalytics!=null) scrollAnalytics.setVisibility(View.VISIBLE);
                    if (shortLand!=null) shortLand.setVisibility(View.GONE);
                    if (adsLand!=null) adsLand.setVisibility(View.GONE);
                    if (analyticsLand!=null) analyticsLand.setVisibility(View.VISIBLE);
                }
            });


            Button randomAdButton = findViewById(R.id.button_random_ads);
            randomAdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // no personalized ads, then show the analytics page
                    MyApplication.personalizedAds = false;
                    if (scrollShort!=null) scrollShort.setVisibility(View.GONE);
                    if (scrollAds!=null) scrollAds.setVisibility(View.GONE);
                    if (scrollAnalytics!=null) scrollAnalytics.setVisibility(View.VISIBLE);
                    if (shortLand!=null) shortLand.setVisibility(View.GONE);
                    if (adsLand!=null) adsLand.setVisibility(View.GONE);
                    if (analyticsLand!=null) analyticsLand.setVisibility(View.VISIBLE);
                }
            });

            Button buyKeyButton = (Button) findViewById(R.id.button_buy_pro_mode);
            // Marks the notice as pending again, so onResume shows it on return from the pro
            // screen; agreedPrivacy is still below 3 at that point.
            buyKeyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyApplication.privacyNoticePending = true;
                    Intent intent = new Intent(getApplicationContext(), ProModeActivity.class);
                    startActivity(intent);
                }
            });


            // Looked up again with the same id as in onCreate before the overlay is made visible.
            privacyGroup = findViewById(R.id.privacyViewGroup);
            final ViewGroup container = findViewById(R.id.privacyNoticeContainer);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                container.setClipToOutline(true);
            }
            privacyGroup.setVisibility(View.VISIBLE);

            Button acceptPrivacyButton = findViewById(R.id.btnAcceptPrivacy);
            // Accepts everything: analytics on, and personalized ads on except for pro users, who
            // keep the off default set when the notice opened.
            acceptPrivacyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // agreed with privacy notice

                    idleCountdown = 10000; // keep screen alive as long as dialog on screen

                    MyApplication.agreedPrivacy = 3;
                    if (!MyApplication.proUnlocked){
                        MyApplication.personalizedAds = true;
                    }

                    MyApplication.allowedAnalytics = true;
                    MyApplication.instance.putIntPref("agreedPrivacy",  3, false);
                    MyApplication.instance.putBooleanPref("allowed_analytics",  MyApplication.allowedAnalytics, false);
                    MyApplication.instance.putBooleanPref("personalized_ads",  MyApplication.personalizedAds, false);
                    MyApplication.instance.initAnalytics(); // (de)activate analytics as required
                    MyApplication.instance.initAds();
                    privacyGroup.setVisibility(View.GONE);
                    modalShowing = false;
                    dialogOpen = false;
                }
            });

        }


    }

    /**
     * Prepares the screen for visible use. In order, it draws the stats mode and buttons,
     * registers the broadcast receivers, sets the idle hold, starts the fast timer and sets
     * keep-screen-on. It then draws the counts and rank, asks for notification permission and
     * shows the privacy notice. After that it starts the refresh timer, shows the break choice,
     * builds a new project dialog (reopening one left open at onStop) and finally makes the OLED
     * offer.
     */
    @Override
    protected void onStart() {

        super.onStart();

        activityVisible = true;

        setStatsMode(MyApplication.hourAverages);
        updateMuteButtons();
        updateWarningButton();

        LocalBroadcastManager.getInstance(this).registerReceiver(countdownAbortedReceiver,
                new IntentFilter("com.obneza.pomochallenge.countdown-aborted"));
        LocalBroadcastManager.getInstance(this).registerReceiver(projectChangedReceiver,
                new IntentFilter("com.obneza.pomochallenge.current-active-project-changed"));
        LocalBroadcastManager.getInstance(this).registerReceiver(newDayReceiver,
                new IntentFilter("com.obneza.pomochallenge.new-day"));
        LocalBroadcastManager.getInstance(this).registerReceiver(rankChangeReceiver,
                new IntentFilter("com.obneza.pomochallenge.rank-change"));
        LocalBroadcastManager.getInstance(this).registerReceiver(countdownStartedReceiver,
                new IntentFilter("com.obneza.pomochallenge.countdown-started"));
        LocalBroadcastManager.getInstance(this).registerReceiver(countdownCompleteReceiver,
                new IntentFilter("com.obneza.pomochallenge.countdown-complete"));
        LocalBroadcastManager.getInstance(this).registerReceiver(pomodorosTodayReceiver,
                new IntentFilter("com.obneza.pomochallenge.updated-pomodoros-today"));
        LocalBroadcastManager.getInstance(this).registerReceiver(averageReceiver,
                new IntentFilter("com.obneza.pomochallenge.updated-7days-average"));

        updateOledButtons();

        // prevent full screen from jumping back on stopping and restoring activity
        idleCountdown = 10000;

        // The fast timer starts before the refresh timer. Without a countdown it only sets a
        // random start message.
        startCountdownTimer();

        // The keep-screen-on window flag follows the setting each time the screen becomes visible,
        // so a changed setting applies on return.
        if (MyApplication.instance.shouldKeepScreenOn()){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        Integer pomodorosToday = MyApplication.instance.getPomodorosToday();
        TextView pomodorosTodayView = findViewById(R.id.tvPomodorosToday);
        pomodorosTodayView.setText(pomodorosToday.toString());

        ViewGroup ranks = findViewById(R.id.ranksSection);
        // crybabyMode hides the rank section, and updateRankText then skips writing the rank name.
        if (MyApplication.crybabyMode){
            ranks.setVisibility(View.GONE);
        }
        updateRankText();

        requestNotificationPermission();

        showPrivacyNotice();

        startRefreshTimer();

        // showProjectDialog, called below, builds a new RecyclerView, so the adapter must be
        // attached again.
        adapterInitialized = false;

        showBreakChoice();

        showProjectDialog();

        // onStop sets this flag when the project dialog was open, so it opens again here.
        if (MyApplication.instance.reshowProjectDialog){
            showAddProjectDialog();
        }
        updateProjectNameText();

        if (!isFinishing()){
            showOledOffer();
        }

    }
    /**
     * Reverses onStart: it restores system brightness, unregisters each receiver registered there,
     * and cancels both timers so no ticks touch a hidden screen. An open project dialog is closed,
     * with a note to reopen it on the next start.
     */
    @Override
    protected void onStop() {

        super.onStop();

        activityVisible = false;
        setScreenBrightness(0);

        screenActive = false;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(countdownAbortedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(projectChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(countdownCompleteReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(countdownStartedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pomodorosTodayReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(averageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rankChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newDayReceiver);

        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        if (projectDialog != null) {
            if (projectDialog.isShowing()) {
                MyApplication.instance.reshowProjectDialog = true; // reshow dialog on next onStart
                projectDialog.dismiss();
            }else{
                MyApplication.instance.reshowProjectDialog = false;
            }
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

    }

    /**
     * Called for each touch or key. With dimming settings on, it refills idleCountdown and
     * restores brightness, so tickIdleCountdown waits about 14 ticks before dimming again.
     */
    @Override
    public void onUserInteraction(){
        if (MyApplication.dimScreen || (MyApplication.screenMode == 102)) {
            // reset screen brightness and keep it for about 10 seconds
            idleCountdown = 10000;
            setScreenBrightness(0);
        }
        super.onUserInteraction();
    }

    /**
     * Only a grant redraws the warning button and groups; a denial leaves them as they are.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == permissionRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                updateWarningButton();
                updateWarningGroups();
            }
        }
    }

    /**
     * The button shows when a late finish was recorded and the battery notice is not dismissed,
     * when exact alarms cannot be scheduled, or when notifications are not allowed. The analytics
     * event is logged only while warningButtonShown is still false.
     */
    private void updateWarningButton(){
        if (((!MyApplication.batteryOptimizationNotice) && (MyApplication.lateFinish))  || (!MyApplication.instance.canScheduleExactAlarms()) || (!MyApplication.instance.notificationsAllowed())) {
            warningButtonContainer.setVisibility(View.VISIBLE);
            if (!MyApplication.warningButtonShown){
                MyApplication.instance.logAnalyticsEvent(2);
            }
            MyApplication.warningButtonShown = true;
        }else{
            warningButtonContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Shows one group at a time, by priority: blocked notifications first, then missing
     * exact-alarm permission, and otherwise the battery advice.
     */
    void updateWarningGroups(){
        // Hide and show the warning groups of the battery warning dialog

        if (batteryWarningDialog == null) {
            return;
        }

        boolean exactAlarmEnabled = MyApplication.instance.canScheduleExactAlarms();
        boolean notificationsEnabled = MyApplication.instance.notificationsAllowed();

        ViewGroup notificationsBlockedGroup = batteryWarningDialog.findViewById(R.id.notificationsBlockedGroup);
        ViewGroup exactAlarmsGroup = batteryWarningDialog.findViewById(R.id.exactAlarmsGroup);
        ViewGroup batteryWarningGroup = batteryWarningDialog.findViewById(R.id.batteryWarningGroup);

        if (!notificationsEnabled) {

            // hide battery and exact alarms groups
            batteryWarningGroup.setVisibility(View.GONE);
            exactAlarmsGroup.setVisibility(View.GONE);
            // show notifications group
            notificationsBlockedGroup.setVisibility(View.VISIBLE);
            return;
        }

        if (exactAlarmEnabled) {
            // hide exact alarm group
            batteryWarningGroup.setVisibility(View.VISIBLE);
            exactAlarmsGroup.setVisibility(View.GONE);
            notificationsBlockedGroup.setVisibility(View.GONE);
        }else{
            // hide battery group
            batteryWarningGroup.setVisibility(View.GONE);
            exactAlarmsGroup.setVisibility(View.VISIBLE);
            notificationsBlockedGroup.setVisibility(View.GONE);
        }
    }

    /**
     * For the default project (id −1) outside work, it uses the add-project colors, and it shows
     * the tap-to-add prompt when fewer than two rows are listed, no filter is set and projectLimit
     * exceeds the project count. Otherwise it uses the emphasized color. Both color sets switch to
     * bright_positive while pressed.
     */
    void updateProjectNameText(){
        TextView projectName = findViewById(R.id.tvCurrentProjectName);
        Project project = MyApplication.instance.currentProject;
        if (project != null) {
            String projName = project.getName();
            // An empty project name shows the untitled label.
            projectName.setText((projName.equals("")) ? getResources().getString(R.string.untitled_project) : projName);

            if ((MyApplication.instance.currentProject.getID() == -1) && (MyApplication.countdownState.type != countdownTypeWork)) {

                try {


                    int addProjectTextColor = getResources().getColor(R.color.yellow);
                    if (themeResId == R.style.AppLightTheme) {
                        addProjectTextColor = getResources().getColor(R.color.bright_negative);
                    }
                    ColorStateList addProjectTextColors = new ColorStateList(
                            new int[][]{
                                    new int[]{android.R.attr.state_pressed},
                                    new int[]{}
                            },
                            new int[]{
                                    getResources().getColor(R.color.bright_positive),
                                    addProjectTextColor
                            }
                    );


                    if ((projectList.size() < 2) && (MyApplication.projectFilter.isEmpty())
                            && (MyApplication.projectLimit > MyApplication.instance.projects.size())) {
                        // prompt user to add a project if none exist already
                        projectName.setText("<" + getResources().getString(R.string.tap_to_add_a_project) + ">");
                    }

                    projectName.setTextColor(addProjectTextColors);

                } catch (Exception e) {

                }

            } else {
                try {

                    int projectTextColor = getResources().getColor(R.color.activity_text_emphasized);
                    if (themeResId == R.style.AppLightTheme) {
                        projectTextColor = getResources().getColor(R.color.activity_text_emphasized_light);
                    }

                    ColorStateList projectTextColors = new ColorStateList(
                            new int[][]{
                                    new int[]{android.R.attr.state_pressed},
                                    new int[]{}
                            },
                            new int[]{
                                    getResources().getColor(R.color.bright_positive),
                                    projectTextColor
                            }
                    );

                    projectName.setTextColor(projectTextColors);

                } catch (Exception e) {
                }
            }


        }
    }

    /**
     * Notes are offered whenever no work countdown has time left, and only if notes are enabled.
     * During running work the button is hidden.
     */
    void updateNotesButton(){
        RelativeLayout notesButtonContainer = findViewById(R.id.notesButtonContainer);
        if ((MyApplication.countdownState == null) || (MyApplication.countdownState.type != countdownTypeWork) || (MyApplication.countdownState.getTimeLeft() <= 0)) {
            // show button
            if (MyApplication.notesEnabled){
                notesButtonContainer.setVisibility(View.VISIBLE);
            }else{
                notesButtonContainer.setVisibility(View.GONE);
            }
        }else{
            notesButtonContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the action icon and ticking state. With a countdown present, it replaces any fast
     * timer with a new one whose ticks run on the UI thread. Every tick writes the clock unless it
     * is frozen, and ticks 1, 11, 21 and so on also refresh the buttons and bars. A tick that
     * finds time at or below 0 calls completeCountdown, unless MyApplication reports a completion
     * already in progress. Without a countdown, the method only shows a random start message.
     */
    private void startCountdownTimer(){

        MyApplication application = (MyApplication) getApplication();

        updateActionButton(MyApplication.countdownState.type);

        MyApplication.instance.updateTickingState();

        if (MyApplication.countdownState.type != -1) {
            timerTextFrozen = false;
            if (countdownTimer != null) {
                // Cancelling the old timer first means only one timer writes the clock.
                countdownTimer.cancel();
            }

            countdownTimer = new Timer();

            lastTimeLeftText = "none";

            tickCount = 0;
            // First run after 64 ms, then every 32 ms, which is about 31 ticks per second.
            countdownTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            tickCount++;
                            String newTimeText = MyApplication.countdownState.getTimeLeftString();

                            if (tickCount % 10 == 1){
                                updateActionButton(MyApplication.countdownState.type);
                                updateOvertimeButton(); // if work has gone too long, revoke overtime ability

                                updateProgressBars();


                            }
                            lastTimeLeftText = newTimeText;

                            if (!timerTextFrozen) {
                                timerText.setText(newTimeText);
                                timerTextHuge.setText(timerText.getText());
                            }

                            long timeLeft = MyApplication.countdownState.getTimeLeft();

                            // The clock freezes at its last text once completion starts, so later
                            // ticks leave it unchanged.
                            if (timeLeft <= 0) {
                                if (!MyApplication.countdownCompleting){
                                MyApplication.instance.completeCountdown();
                                timerTextFrozen = true;
                                }
                            }
                        }
                    });
                }
            }, 64, 32); // runs about 30 times per second
        }else {
            // no timer active, update the message in the center of the screen
            TextView messageText = findViewById(R.id.tvTimerMessage);
            messageText.setText(application.pickRandomString(MyApplication.startMessages).toUpperCase(Locale.getDefault()));
        }
    }

    /**
     * Flips the stats view between counts and hours, persists the choice and redraws the view.
     */
    private void toggleHourAverages(){

        // save user option to prefs
        MyApplication.hourAverages = ! MyApplication.hourAverages;
        MyApplication.instance.putBooleanPref("hour_averages", MyApplication.hourAverages, false);

        setStatsMode(MyApplication.hourAverages);
    }

    /**
     * Rebuilds the project choice dialog from scratch on every call; onStart calls it each time.
     * It wires up the filter, the filter buttons and the show and close listeners, then starts a
     * load to fill the list. It only builds the dialog; showAddProjectDialog is what shows it.
     */
    private void showProjectDialog() {

        if (projectDialog != null) {
            if (projectDialog.isShowing()) {
                projectDialog.dismiss();
            }
        }

        projectDialog = new Dialog(this, R.style.darkDialogBreakChoice);
        projectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        projectDialog.setContentView(R.layout.dialog_dark_projectchoice);
        projectDialog.setCancelable(true);
        projectDialog.setCanceledOnTouchOutside(true);

        dummyFocusTarget = projectDialog.findViewById(R.id.dummyFocusTarget);

        projectFilterGroup = projectDialog.findViewById(R.id.projectTextFilter);
        projectFilterGroup.setVisibility(View.GONE); // hidden by default

        projectFilterEdit = projectDialog.findViewById(R.id.etProjectTextFilter);
        // The saved filter text is filled in before the watcher is added, so this setText starts
        // no reload.
        projectFilterEdit.setText(MyApplication.projectFilter);
        projectFilterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Each keystroke stores the filter globally and starts a new load.
                MyApplication.projectFilter = projectFilterEdit.getText().toString();


                reloadProjects(); // filter as we write
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        projectFilterEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Hide keyboard when not focused
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }else{
                    // The show request is posted so it runs after the focus change has been
                    // handled.
                    projectFilterEdit.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(projectFilterEdit, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
            }
        });

        projectFilterEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Hide keyboard when "Done" or "Search" is pressed
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Moving focus away also runs the focus listener's hide branch.
                    dummyFocusTarget.requestFocus();
                    return true;
                }
                return false;
            }
        });

        clearFilterButton = projectDialog.findViewById(R.id.btnClearFilter);

        clearFilterButton.setAlpha(0.33F);
        clearFilterButton.setOnTouchListener(new View.OnTouchListener() {
            private boolean cancelled = false;
            private Rect bounds;

            @Override
            public boolean onTouch(View v, MotionEvent e) {

                int action = e.getAction();

                if (action == MotionEvent.ACTION_DOWN) {
                    bounds = new Rect(v.getLeft() - v.getWidth(), v.getTop() - v.getHeight(), v.getRight() + v.getWidth(), v.getBottom() + v.getHeight());
                    ((ImageButton) v).setAlpha(1.0F);
                    cancelled = false;
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    {
                        cancelled = true;
                        ((ImageButton) v).setAlpha(0.5F);
                    }
                } else if (action == MotionEvent.ACTION_MOVE) {
                    if (!bounds.contains(v.getLeft() + (int) e.getX(), v.getTop() + (int) e.getY())) {
                        cancelled = true;
                        ((ImageButton) v).setAlpha(0.33F);
                    }
                } else if(action == MotionEvent.ACTION_UP) {
                    if (!cancelled) {
                        // hide the filter view and update filter list
                        projectFilterGroup.setVisibility(View.GONE);
                        // Setting empty text fires the watcher, which clears the global filter and
                        // loads the full list again.
                        projectFilterEdit.setText("");
                        if (filterSearchButton != null){
                            filterSearchButton.setVisibility(View.VISIBLE);
                        }
                    }

                    ((ImageButton) v).setAlpha(0.33F);
                }
                return false;



            }

        });

        filterSearchButton = projectDialog.findViewById(R.id.btnProjectFilterSearch);
        filterSearchButton.setVisibility(View.GONE); // hidden by default
        filterSearchButton.setAlpha(0.33F);
        filterSearchButton.setOnTouchListener(new View.OnTouchListener() {
            private boolean cancelled = false;
            private Rect bounds;

            @Override
            public boolean onTouch(View v, MotionEvent e) {

                int action = e.getAction();

                if (action == MotionEvent.ACTION_DOWN) {
                    bounds = new Rect(v.getLeft() - v.getWidth(), v.getTop() - v.getHeight(), v.getRight() + v.getWidth(), v.getBottom() + v.getHeight());
                    ((ImageButton) v).setAlpha(1.0F);
                    cancelled = false;
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    {
                        cancelled = true;
                        ((ImageButton) v).setAlpha(0.5F);
                    }
                } else if (action == MotionEvent.ACTION_MOVE) {
                    if (!bounds.contains(v.getLeft() + (int) e.getX(), v.getTop() + (int) e.getY())) {
                        cancelled = true;
                        ((ImageButton) v).setAlpha(0.33F);
                    }
                } else if(action == MotionEvent.ACTION_UP) {
                    if (!cancelled) {
                        // show the filter view
                        projectFilterGroup.setVisibility(View.VISIBLE);
                        projectFilterEdit.requestFocus();
                        // INVISIBLE keeps the search button's space while the filter row is shown.
                        v.setVisibility(View.INVISIBLE);
                    }

                    ((ImageButton) v).setAlpha(0.33F);
                }
                return false;



            }

        });

        TextView text = (TextView) projectDialog.findViewById(R.id.projectChangeProNotice);
        String notice = getResources().getString(R.string.projectChangeProNotice);
        // When more projects exist than projectLimit, the extra limit notice is appended to the
        // pro notice.
        text.setText(Html.fromHtml((MyApplication.instance.projects.size() > MyApplication.projectLimit) ? notice + getResources().getString(R.string.projectChangePlusLimitNotice) : notice));
        text = (TextView) projectDialog.findViewById(R.id.projectChangeProBlock);
        text.setText(Html.fromHtml(getResources().getString(R.string.projectChangeProBlock)));
        ViewGroup projectChangeProNoticeGroup = (ViewGroup) projectDialog.findViewById(R.id.projectChangeProNoticeGroup);
        projectChangeProNoticeGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ProModeActivity.class);
                startActivity(intent);
            }
        });

        TextView tvNoProjectsDefinedNotice = projectDialog.findViewById(R.id.noProjectsDefinedNotice);
        tvNoProjectsDefinedNotice.setText(Html.fromHtml(getResources().getString(R.string.noProjectsDefinedNotice)));
        Button noProjectsButton = projectDialog.findViewById(R.id.noProjectsDefinedButton);
        noProjectsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idleCountdown = 10000; // keep screen alive
                if (projectDialog != null) {
                    projectDialog.dismiss();
                }
            }
        });


        // Filter controls appear only for pro users with more than 10 projects; an active filter
        // shows the field and hides the search button. During work (type 0), free users see the
        // block notice instead of the list, and pro users see the list when it holds more than the
        // default project. Outside work, a list with more than one row is shown, plus the pro
        // notice for free users.
        projectDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                     @Override
                                     public void onShow(DialogInterface dialog) {
                                         RecyclerView rvProjectsListing = projectDialog.findViewById(R.id.rvProjectsListing);
                                         ViewGroup projectChangeProNoticeGroup = (ViewGroup) projectDialog.findViewById(R.id.projectChangeProNoticeGroup);
                                         ViewGroup projectChangePostSubscriptionNoticeGroup = (ViewGroup) projectDialog.findViewById(R.id.projectChangeProBlockGroup);
                                         projectChangePostSubscriptionNoticeGroup.setVisibility(View.GONE);

                                         if (MyApplication.proUnlocked && (MyApplication.instance.projects.size() > 10)) {
                                             if (MyApplication.projectFilter.isEmpty()) {
                                                 filterSearchButton.setVisibility(View.VISIBLE);
                                                 projectFilterGroup.setVisibility(View.GONE);
                                             } else {
                                                 filterSearchButton.setVisibility(View.INVISIBLE);
                                                 projectFilterGroup.setVisibility(View.VISIBLE);
                                             }

                                         } else {
                                             projectFilterGroup.setVisibility(View.GONE);
                                             filterSearchButton.setVisibility(View.GONE);
                                         }

                                         // Type 0 here is countdownTypeWork.
                                         if (MyApplication.countdownState.type == 0){
                                             // update visibility and contents
                                            projectChangeProNoticeGroup.setVisibility(View.GONE);
                                            if (!(MyApplication.proUnlocked)){
                                                projectChangePostSubscriptionNoticeGroup.setVisibility(View.VISIBLE);
                                                rvProjectsListing.setVisibility(View.GONE);
                                                projectFilterGroup.setVisibility(View.GONE);
                                                filterSearchButton.setVisibility(View.GONE);
                                            }else {
                                                projectChangePostSubscriptionNoticeGroup.setVisibility(View.GONE);
                                                if (projectList.size() > 1) {
                                                    rvProjectsListing.setVisibility(View.VISIBLE); // show list
                                                } else {
                                                    rvProjectsListing.setVisibility(View.GONE); // hide list
                                                }
                                            }
                                         }else{
                                             if (projectList.size() > 1) {
                                                 // if no projects, keep list GONE
                                                rvProjectsListing.setVisibility(View.VISIBLE); // show list
                                                 if (!(MyApplication.proUnlocked)) {
                                                     projectChangeProNoticeGroup.setVisibility(View.VISIBLE);
                                                 }else{
                                                     projectChangeProNoticeGroup.setVisibility(View.GONE);
                                                 }
                                             }
                                         }

                                     }
                                 });


        // Cancel and dismiss both refresh the shown name, save the filter and release dialogOpen.
        projectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                updateProjectNameText();
                MyApplication.instance.saveProjectFilters();
                dialogOpen = false;
            }
        });

        projectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                updateProjectNameText();
                MyApplication.instance.saveProjectFilters();
                dialogOpen = false;
            }
        });

        reloadProjects();
    }

    /**
     * Shows the break panel while the application reports a pending short or long break; pro
     * continuous mode suppresses it. Each of the three buttons clears the pending break and hides
     * the panel. Taking the break starts the matching countdown, skipping it clears the
     * notification, and voiding needs two taps.
     */
    private void showBreakChoice() {
        if (isFinishing()) return;

        if (MyApplication.proUnlocked){
            if (MyApplication.continuousMode){
                // don't show if continuous mode on
                return;
            }
        }

        MyApplication application = (MyApplication) getApplication();

        String pendingBreak = application.getPendingBreak();
        if ((pendingBreak.equalsIgnoreCase("short")) ||
                (pendingBreak.equalsIgnoreCase("long")))
        {
            // launch dialog
            dialogOpen = true; // prevent screen from turning off until user has made a choice
            voidConfirmPending = false;
            TextView tvBreak = findViewById(R.id.tvBreakText);
            Integer breakMinutes;
            // A project's own length replaces the global one only when the project is real (id not
            // −1), ongoing and set above 0. A global 15 with a project value of 20 gives 20; a
            // project value of 0 keeps 15.
            if (pendingBreak.equalsIgnoreCase("long")) {
                breakMinutes = application.getLongBreakMinutes();
                if (MyApplication.instance.currentProject != null){
                    if (MyApplication.instance.currentProject.getID() != -1){
                        // a valid project has been selected, use its break length instead
                        if (MyApplication.instance.currentProject.getStatus() == Project.STATUS_ONGOING){
                            if (MyApplication.instance.currentProject.getLongBreakLength() > 0){
                                breakMinutes = MyApplication.instance.currentProject.getLongBreakLength();
                            }
                        }
                    }
                }
            } else {
                breakMinutes = application.getShortBreakMinutes();
                if (MyApplication.instance.currentProject != null){
                    if (MyApplication.instance.currentProject.getID() != -1){
                        // a valid project has been selected, use its break length instead
                        if (MyApplication.instance.currentProject.getStatus() == Project.STATUS_ONGOING){
                            if (MyApplication.instance.currentProject.getShortBreakLength() > 0){
                                breakMinutes = MyApplication.instance.currentProject.getShortBreakLength();
                            }
                        }
                    }
                }
            }
            String breakText = getResources().getString(R.string.you_can_now_take_a);
            // The minutes are placed in bold between the two resource strings, and the result is
            // parsed as HTML.
            breakText += " <b>" + breakMinutes + "</b> ";
            breakText += getResources().getString(R.string.minute_break);
            tvBreak.setText(Html.fromHtml(breakText));

            // Runs every time the panel is built, including from onStart while a break is still
            // pending.
            application.finishWorkUnit();

            Button takeBreakButton = findViewById(R.id.btnTakeBreak);
            takeBreakButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    voidConfirmPending = false;
                    dialogOpen = false;
                    application.setPendingBreak("none");
                    if (pendingBreak.equalsIgnoreCase("long")) {
                        startPomodoro(countdownTypeLongBreak);
                    }else {
                        startPomodoro(countdownTypeShortBreak);
                    }
                    reloadProjects();
                    breakChoiceGroup.setVisibility(View.GONE);

                    // Tag colors are cleared, and an interstitial is shown only after at least one
                    // pomodoro today.
                    MyApplication.instance.tagColors.clear();
                    if (MyApplication.instance.getPomodorosToday() > 0){
                        MyApplication.instance.showInterstitialAd(PomodorosActivity.this);
                    }
                }
            });

            Button noBreakButton = findViewById(R.id.btnNoBreak);
            noBreakButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    voidConfirmPending = false;
                    dialogOpen = false;
                    application.setPendingBreak("none");
                    // Skipping the break also removes the countdown notification, since no
                    // countdown follows.
                    NotificationManager m = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    m.cancel(MyApplication.NOTIFICATION_ID);
                    reloadProjects();
                    breakChoiceGroup.setVisibility(View.GONE);

                    MyApplication.instance.tagColors.clear();
                    if (MyApplication.instance.getPomodorosToday() > 0){
                        MyApplication.instance.showInterstitialAd(PomodorosActivity.this);
                    }
                    updateNotesButton();
                }
            });

            Button voidLastButton = findViewById(R.id.btnVoidLast);
            voidLastButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first tap only relabels the button as a confirmation. The second voids
                    // the last pomodoro in the database, clears the notification and pending work
                    // units, starts the achievements service and restores the label.
                    if (voidConfirmPending == false){
                        // set void confirm on
                        voidConfirmPending = true;
                        voidLastButton.setText(getResources().getString(R.string.are_you_sure));
                        voidLastButton.invalidate();
                    }else{
                        voidConfirmPending = false;
                        dialogOpen = false;
                        application.setPendingBreak("none");
                        PomodoroDatabase db = new PomodoroDatabase(getApplicationContext());
                        db.cancelLastPomodoro();
                        NotificationManager m = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        m.cancel(MyApplication.NOTIFICATION_ID);
                        breakChoiceGroup.setVisibility(View.GONE);
                        voidLastButton.setText(getResources().getString(R.string.void_last_pomodoro));

                        MyApplication.instance.discardPendingWorkUnits();
                        MyApplication.instance.startAchievementsService();
                        updateNotesButton();
                    }
                }
            });

            ((TextView) findViewById(R.id.tvTimerMessage)).setText(R.string.pomodoro_complete);
            breakChoiceGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts a countdown only when none exists, so repeated taps do nothing. The clock shows OKAY
     * until the first tick overwrites it. A work countdown also gets a new work-unit list, a
     * started unit and a cleared late-finish flag, and the warning button is recomputed.
     */
    private void startPomodoro(int countdownType) {


        if (MyApplication.countdownState.type == -1) {
            updateProgressBars();

            // 5000 ms holds off full screen for about 7 refresh ticks: 6 ticks leave 500, and the
            // 7th reaches 0.
            idleCountdown = 5000;

            MyApplication.instance.startCountdown(countdownType);
            updateActionButton(countdownType);
            timerText = findViewById(R.id.tvTimer);
            timerText.setText("OKAY");
            timerTextHuge = findViewById(R.id.tvTimerHuge);
            timerTextHuge.setText(timerText.getText());
            screenActive = true;
            startCountdownTimer();
            // The type is read back from the shared state after starting, and only work gets the
            // work-unit setup.
            if (MyApplication.countdownState.type == countdownTypeWork) {

                // prepare new countdown for workunits
                MyApplication.countdownState.workUnits = new ArrayList<>();
                MyApplication.instance.startWorkUnit();
                MyApplication.lateFinish = false;
                MyApplication.instance.putBooleanPref("late_finish", false, false);
                updateWarningButton();
            }
        }
    }

    /**
     * Pulses red during work and green during breaks. With no countdown it ends any pulse.
     */
    void startDndAnimation(){
        CurrentCountdownState s = MyApplication.countdownState;
        if ((s != null) && (s.type != -1)) {
            if (s.type == countdownTypeWork) {
                animateBackgrounds(colorRed, colorDarkRed, 2000);
                return;
            }
            animateBackgrounds(colorGreen, colorDarkGreen, 2000);
            return;
        }
        stopAnimations();
    }

    /**
     * Acts only in mode 103. It animates the DND panel and the bar target together from fromColor
     * to toColor over duration ms and back, forever. ofArgb blends each color channel separately.
     */
    void animateBackgrounds(int fromColor, int toColor, int duration){
        if (MyApplication.screenMode != 103) return;

        doNotDisturbAnimator = ObjectAnimator.ofArgb(doNotDisturbContainer, "backgroundColor", fromColor, toColor);
        doNotDisturbAnimator.setDuration(duration);
        doNotDisturbAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        doNotDisturbAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        doNotDisturbAnimator.start();

        activityBarAnimator = ObjectAnimator.ofArgb(activityBarTarget, "backgroundColor", fromColor, toColor);
        activityBarAnimator.setDuration(duration);
        activityBarAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        activityBarAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        activityBarAnimator.start();
    }

    /**
     * end() jumps each animator to its final value and stops it. When leaving full screen,
     * setFullScreen then sets the bar target's normal color again.
     */
    void stopAnimations(){
        if (doNotDisturbAnimator != null) {
            doNotDisturbAnimator.end();
        }
        if (activityBarAnimator != null) {
            activityBarAnimator.end();
        }
    }
}
