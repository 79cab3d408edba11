package com.obneza.pomochallenge;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Home screen activity. While started, it runs a 50 ms ticker that refreshes the aux timer and
 * shows rank or achievement sliders. In portrait it also reads the gyroscope to pan the background
 * image.
 */
public class MainActivity extends Activity implements SensorEventListener {

	boolean isPortrait = false;

	float translateX, translateY;
	float averageX, averageY;  // for sensors enabled version only
	float backgroundScale; // for sensors enabled version only
	float minTranslateX, maxTranslateX, maxTranslateY, minTranslateY; // for sensors enabled version only
	ImageView backgroundImage; // for sensors enabled version only
	float lastAverageX, lastAverageY;  // for sensors enabled version only
	// for always true version, for the sensor stuff
	private long startTimeMillis;
	private SensorManager sensorManager;

	/**
	 * Registered in onStart and unregistered in onStop. Setting rankChangePending makes the ticker
	 * prefer the rank slider.
	 */
	private BroadcastReceiver rankChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			rankChangePending = true;
			updateRankLabel();
		}
	};

	private Timer ticker;
	private Dialog backupReminderDialog;

	private boolean reminderShowing = false;

	private boolean rankChangePending = false;

	/**
	 * Does nothing in crybabyMode. An index past the end of rank_names leaves the label as it was.
	 */
	private void updateRankLabel() {
		if (MyApplication.crybabyMode) {
			return;
		}

		MyApplication mainApp = (MyApplication) getApplication();

		// update the label
		TextView tvRank = findViewById(R.id.tvRank);
		Integer currRankIndex = mainApp.getCurrentRank();

		String[] allRanks = getResources().getStringArray(R.array.rank_names);

		if (allRanks.length > currRankIndex) {
			if (allRanks[currRankIndex] != null) {
				tvRank.setText(allRanks[currRankIndex].toUpperCase(Locale.getDefault()));
			}
		}
	}

	private boolean sliderShowing = false;

	private boolean isStarted = true;

	ImageButton muteButton = null;
	ImageButton unmuteButton = null;

	/**
	 * Starts false, so when pro is not unlocked the first call returns at once. This method runs
	 * on every 50 ms tick, and the cached state skips the view updates until proUnlocked changes.
	 */
	private boolean lastProModeState = false;

	/**
	 * -9 matches no countdown type, so the first refresh always marks the aux timer dirty.
	 */
	int lastCountdownType = -9;
	boolean cycleCompleted = false;
	boolean readyForMore = false;
	boolean auxTimerDirty = false;
	ViewGroup auxTimerView = null;
	ImageView auxTimerIcon = null;
	TextView auxTimerText = null;
	String lastTimerText = "none";

	/**
	 * Counts 50 ms ticks; 10 ticks make one slider check.
	 */
	int tickCounter = 0;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// do nothing
	}

	private void updateProModeViews() {
		if (MyApplication.proUnlocked == lastProModeState) {
			return;
		}

		// check if we need to show the promode button on the home scree
		ViewGroup homeButtonPromode = findViewById(R.id.homebutton_promode);

		if (MyApplication.proUnlocked) {
			homeButtonPromode.setVisibility(View.GONE);
		} else {
			homeButtonPromode.setVisibility(View.VISIBLE);
		}

		ViewGroup homeButtonSchedule = findViewById(R.id.homebutton_schedule);

		if (MyApplication.proUnlocked) {
			homeButtonSchedule.setVisibility(View.VISIBLE);
		} else {
			homeButtonSchedule.setVisibility(View.GONE);
		}

		// update the projectlimit label
		TextView tvProjectLimit = findViewById(R.id.tvProjectLimit);

		if (MyApplication.proUnlocked) {
			tvProjectLimit.setText("");
		} else {
			tvProjectLimit.setText("/" + String.valueOf(MyApplication.projectLimit));
		}

		lastProModeState = MyApplication.proUnlocked;
	}

	/**
	 * Colour, icon and idle text are rebuilt only when auxTimerDirty is set. The remaining-time
	 * text is rewritten on every tick while a countdown is running (type not -1). Types as used
	 * here: 0 is work, 1 and 2 are breaks, -1 is none.
	 */
	private void refreshAuxTimer() {
		if (auxTimerView == null || auxTimerIcon == null || auxTimerText == null) {
			return;
		}

		// check if cycle has just been completed
		if (MyApplication.instance.getPendingBreak().equals("long") || MyApplication.instance.getPendingBreak().equals("short")) {
			if (!cycleCompleted) {
				cycleCompleted = true;
				auxTimerDirty = true;
			}
		} else {
			if (cycleCompleted) {
				cycleCompleted = false;
				auxTimerDirty = true;
			}
		}

		int countdownType = MyApplication.countdownState.type;

		// readyForMore becomes true only on a direct change from a break (1 or 2) to -1. Every
		// other type change clears it.
		if (countdownType != lastCountdownType) {
			// if we're coming from somewhere, and we're going to nowhere, this means the
			// countdown has expired
			if (
				(lastCountdownType == Pomodoro.TYPE_LONGBREAK || lastCountdownType == Pomodoro.TYPE_SHORTBREAK) &&
				countdownType == Pomodoro.TYPE_NONE
			) {
				readyForMore = true;
			} else {
				readyForMore = false;
			}

			lastCountdownType = countdownType;
			auxTimerDirty = true;
		}

		// With no countdown, the idle display picks the first that applies: readyForMore, then
		// cycleCompleted, then a motivational text.
		if (auxTimerDirty) {
			// check what our type is
			if (countdownType == Pomodoro.TYPE_POMODORO) { // work apparently
				auxTimerView.setBackgroundColor(ContextCompat.getColor(this, R.color.bright_negative));

				if (MyApplication.continuousMode) {
					auxTimerIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_timer_continuous));
				} else {
					auxTimerIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_timer));
				}

				auxTimerIcon.setVisibility(View.VISIBLE);
			} else if (countdownType == Pomodoro.TYPE_LONGBREAK || countdownType == Pomodoro.TYPE_SHORTBREAK) {
				// if break, the color will be the complete green
				auxTimerView.setBackgroundColor(ContextCompat.getColor(this, R.color.complete_green));

				if (MyApplication.continuousMode) {
					auxTimerIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_break_continuous));
				} else {
					auxTimerIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_break));
				}

				auxTimerIcon.setVisibility(View.VISIBLE);
			} else {
				if (readyForMore) {
					auxTimerView.setBackgroundColor(ContextCompat.getColor(this, R.color.bright_positive));
					auxTimerIcon.setVisibility(View.GONE);

					auxTimerText.setText(getResources().getString(R.string.ready_for_more));
				} else {
					if (cycleCompleted) {
						// show "done for now" or your equivalent, and bring out the complete icon
						auxTimerView.setBackgroundColor(ContextCompat.getColor(this, R.color.complete_green));
						auxTimerIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_complete));

						auxTimerText.setText(getResources().getString(R.string.done_lc));
						auxTimerIcon.setVisibility(View.VISIBLE);
					} else {
						auxTimerView.setBackgroundColor(ContextCompat.getColor(this, R.color.bright_positive));
						auxTimerIcon.setVisibility(View.GONE);

						// pick a random aux motivational
						if (MyApplication.noobMode) {
							// noobMode always shows the first motivational text. Otherwise a
							// random one is picked, and only on a dirty redraw, so the text stays
							// put between state changes.
							auxTimerText.setText(MyApplication.auxMotivationalTexts[0]);
						} else {
							// pick a random string for aux motivation
							auxTimerText.setText(MyApplication.instance.pickRandomString(MyApplication.auxMotivationalTexts));
						}
					}
				}
			}

			auxTimerDirty = false;
		}

		// The remaining-time text overwrites whatever idle text the redraw above set.
		if (MyApplication.countdownState.type != Pomodoro.TYPE_NONE) {
			if (MyApplication.countdownState.getTimeLeft() > 0) {
				String timeLeftText = MyApplication.countdownState.getTimeLeftString();
				auxTimerText.setText(timeLeftText);
				lastTimerText = timeLeftText;
			} else if (MyApplication.countdownState.getTimeLeft() <= 0) {
				// At or below zero time left, the countdown is finished from here, except while
				// MyApplication.countdownCompleting is set.
				if (!MyApplication.countdownCompleting) {
					// the countdown seems to be at 0 already!
					MyApplication.instance.completeCountdown();
				}
			}
		}
	}

	/**
	 * onStart calls this each time and onStop cancels the Timer, so every start gets a fresh
	 * Timer. The Timer thread posts each tick to the UI thread because the views may only be
	 * touched there.
	 */
	private void startTicker() {
		ticker = new Timer();

		lastTimerText = "none";

		ticker.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tickCounter++;

						// refresh the aux timer
						refreshAuxTimer();

						// update the pro mode views
						updateProModeViews();

						// Every 10th tick, about every 500 ms, at most one slider is attempted.
						// Resetting the counter keeps it small.
						if (tickCounter % 10 == 0) {
							tickCounter = 0;

							// prioritize the rank change over the achievement slider
							if (rankChangePending) {
								// While rankChangePending is true, only showRankSlider is called,
								// so achievement sliders wait until the rank slider has been
								// dismissed.
								showRankSlider();
							} else {
								showAchievementSlider();
							}
						}
					}
				});
				// we'll show 1 slider at a time, according to this logic:
				// 1. rank change
				// 2. achievement
			}
		}, 0, 50);
	}

	/**
	 * Does nothing while any slider or the backup reminder is showing, or in crybabyMode. Only
	 * achievement ids above 0 count as pending.
	 */
	private void showAchievementSlider() {
		if (sliderShowing) {
			return;
		}
		if (reminderShowing) {
			return;
		}
		if (MyApplication.crybabyMode) {
			return;
		}

		final PomodoroDatabase db = new PomodoroDatabase(getApplicationContext());

		// check if a we have achievement slider to show
		final int achievementId = db.getUnnotifiedAchievementId();

		// we have a new achievement
		if (achievementId > 0) {
			MyApplication mainApp = (MyApplication) getApplication();

			// get the achievement
			final Achievement achievement = mainApp.getAchievementById(achievementId);

			if (achievement != null) {
				// load the achievement slider layout
				XmlResourceParser sliderLayout = getResources().getLayout(R.layout.achievement_slider);

				// get the container
				final ViewGroup viewContainer = findViewById(R.id.achievement_slider);
				// Clearing first keeps the container holding a single inflated slider.
				viewContainer.removeAllViews();
				LayoutInflater inflater = getLayoutInflater();
				View v = inflater.inflate(sliderLayout, viewContainer, false);

				viewContainer.addView(v, 0);

				ViewGroup rootLayout = viewContainer.findViewById(R.id.root_layout);
				rootLayout.setClipToOutline(true);

				// set texts
				TextView tvTitle = viewContainer.findViewById(R.id.tvAchievementTitle);
				tvTitle.setText(achievement.get_title());

				TextView tvDescription = viewContainer.findViewById(R.id.tvAchievementDescription);
				tvDescription.setText(Html.fromHtml(achievement.get_description()));

				// animate in
				Animation animationIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_in_bottom);

				viewContainer.setVisibility(View.VISIBLE);

				// sliderShowing is cleared only at the end of the slide-out animation, so the
				// ticker cannot start a second slider while one is visible or leaving.
				sliderShowing = true;

				if (mainApp.isAchievementSoundEnabled()) {
					mainApp.playAchievementSound(1);
				}

				viewContainer.startAnimation(animationIn);

				// prepare the animation out, so we can fire this up on click
				final Animation animationOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_out_bottom);

				// attach listener to animationOut
				animationOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// do nothing
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						viewContainer.removeAllViews();
						viewContainer.setVisibility(View.GONE);
						sliderShowing = false;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						// do nothing
					}
				});

				// add a click listener
				viewContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// remove the click listener!
						view.setOnClickListener(null);

						// fire that animation out
						view.startAnimation(animationOut);

						if (MyApplication.instance.isAchievementSoundEnabled()) {
							MyApplication.instance.playDefaultSwoosh();
						}

						// mark this achievement as notified
						db.markAchievementNotified(achievementId);
					}
				});
			}
		}

		db.close();
	}

	/**
	 * Shows a slider only for a pending "promotion" or "demotion" notice; any other notice returns
	 * early. A demotion swaps in the demotion layout. Also called directly from onStart.
	 */
	private void showRankSlider() {
		if (sliderShowing) {
			return;
		}
		if (reminderShowing) {
			return;
		}
		if (MyApplication.crybabyMode) {
			return;
		}

		MyApplication mainApp = (MyApplication) getApplication();

		final String rankNotice = mainApp.getPendingRankNotice();

		if (!(rankNotice.equals("promotion") || rankNotice.equals("demotion"))) {
			return;
		}

		Integer currRankIndex = mainApp.getCurrentRank();

		String[] allRanks = getResources().getStringArray(R.array.rank_names);

		// default slider texts
		String sliderText = "Your rank is currently ";

		String sliderText2 = "";

		XmlResourceParser sliderLayout = getResources().getLayout(R.layout.promotion_slider);


		if (rankNotice.equals("promotion")) {
			sliderText = mainApp.getRandomLocalizedString(R.array.you_have_been_promoted);
			sliderText2 = mainApp.getRandomLocalizedString(R.array.promotion_motivationals);
		} else if (rankNotice.equals("demotion")) {

			sliderText = mainApp.getRandomLocalizedString(R.array.you_have_been_demoted);
			sliderText2 = mainApp.getRandomLocalizedString(R.array.demotion_motivationals);

			sliderLayout = getResources().getLayout(R.layout.demotion_slider);
		}

		// get the container
		final ViewGroup viewContainer = findViewById(R.id.notification_slider);

		// inflate the slider, set the appropriate texts, and make it follow it's parent!
		viewContainer.removeAllViews();

		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(sliderLayout, viewContainer, false);

		viewContainer.addView(v, 0);

		ViewGroup rootLayout = viewContainer.findViewById(R.id.root_layout);
		rootLayout.setClipToOutline(true);

		TextView tvSliderText = viewContainer.findViewById(R.id.tvSliderText);
		tvSliderText.setText(sliderText);

		// get a textview of the layout and add the new rank on it
		TextView tvNewRankText = viewContainer.findViewById(R.id.tvNewRankText);
		tvNewRankText.setText(allRanks[currRankIndex].toUpperCase(Locale.getDefault()));

		// add a random motivational
		TextView tvSliderText2 = viewContainer.findViewById(R.id.tvSliderText2);
		tvSliderText2.setText(Html.fromHtml(sliderText2));

		// animate in
		Animation animationIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_in_bottom);

		viewContainer.setVisibility(View.VISIBLE);

		viewContainer.startAnimation(animationIn);

		if (MyApplication.instance.isAchievementSoundEnabled()) {
			if (rankNotice.equals("promotion")) {
				MyApplication.instance.playRankEarnedSound(1);
			}

			if (rankNotice.equals("demotion")) {
				MyApplication.instance.playRankLostSound(1);
			}
		}

		sliderShowing = true;

		// prepare the animation out, so we can fire this up on click
		final Animation animationOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_out_bottom);

		// attach listener to animationOut
		animationOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// do nothing
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				viewContainer.removeAllViews();
				viewContainer.setVisibility(View.GONE);
				sliderShowing = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// do nothing
			}
		});

		// add a click listener
		viewContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// remove the click listener!
				view.setOnClickListener(null);

				if (MyApplication.instance.isAchievementSoundEnabled()) {
					MyApplication.instance.playDefaultSwoosh();
				}

				// dequeue the notification
				MyApplication.instance.setPendingRankNotice("none");

				// Clearing the notice and rankChangePending here lets the ticker go back to
				// checking achievement sliders.
				rankChangePending = false;

				// fire that animation out
				view.startAnimation(animationOut);
			}
		});
	}

	/**
	 * smoothingFactor 1 leaves the samples unchanged.
	 */
	final int sampleWindowSize = 15;
	final float smoothingFactor = 1;
	final int smoothingCount = 2;
	ArrayList<Float> xSamples = new ArrayList<Float>();
	ArrayList<Float> ySamples = new ArrayList<Float>();
	ArrayList<Float> zSamples = new ArrayList<Float>();

	/**
	 * Keeps a moving average over the last sampleWindowSize gyroscope readings. onCreate pre-fills
	 * each list with 15 zeros, so after the trim the list always holds exactly 15 entries and
	 * dividing by sampleWindowSize gives the true mean. Early readings are diluted by those zeros:
	 * a single x reading of 1.5 gives averageX 0.1.
	 */
	private void handleSensorEvent(SensorEvent e) {
		if (!MyApplication.backgroundPanning) {
			return;
		}

		if (!isPortrait) {
			return;
		}

		// initialize background if the background hasn't been measured yet
		if (!backgroundMeasured) {
			initBackgroundBounds();
		}

		// get the x, y and z values
		float xValue = e.values[0];
		float yValue = e.values[1];
		float zValue = e.values[2];

		// add it to the array.
		xSamples.add(xValue);
		ySamples.add(yValue);
		zSamples.add(zValue);

		// trim the arrays
		while (xSamples.size() > sampleWindowSize) {
			xSamples.remove(0);
			ySamples.remove(0);
			zSamples.remove(0);
		}

		float totalX = 0;
		float totalY = 0;

		for (int i = 0; i < xSamples.size(); i++) {

			totalX += xSamples.get(i) * smoothingFactor;
			totalY += ySamples.get(i) * smoothingFactor;
		}

		float divisor = sampleWindowSize;

		averageX = totalX / divisor;
		lastAverageX = averageX;

		averageY = totalY / divisor;
		lastAverageY = averageY;

		// The y rate moves the image horizontally and the x rate moves it vertically. Each event
		// adds to the offset rather than replacing it, so the offset accumulates until it hits a
		// clamp. Example: averageY 0.5 with backgroundScale 1.408 shifts translateX by -1.408 px
		// per event.
		translateX += (-averageY * 2) * backgroundScale;

		if (translateX > maxTranslateX) {
			translateX = maxTranslateX;
		}

		if (translateX < minTranslateX) {
			translateX = minTranslateX;
		}

		translateY += (-averageX * 2) * backgroundScale;

		if (translateY > maxTranslateY) {
			translateY = maxTranslateY;
		}

		if (translateY < minTranslateY) {
			translateY = minTranslateY;
		}

		applyBackgroundMatrix();
	}

	@Override
	public void onSensorChanged(SensorEvent e) {
		if (!MyApplication.backgroundPanning) {
			return;
		}

		if (!isPortrait) {
			return;
		}

		handleSensorEvent(e);
	}

	/**
	 * Runs only once the ImageView has a nonzero width, meaning it has been laid out. It then sets
	 * backgroundMeasured, so the bounds are computed once per activity instance. It is reached
	 * from onWindowFocusChanged or from the first sensor event, whichever comes first.
	 */
	private void initBackgroundBounds() {
		if (!MyApplication.backgroundPanning) {
			return;
		}

		if (!isPortrait) {
			return;
		}

		if (backgroundImage == null) {
			return;
		}

		if (backgroundImage.getWidth() == 0) {
			return;
		}

		backgroundMeasured = true;

		// from width, subtract imageview height.
		// divide it to two, indicate what is the max for that
		backgroundScale = Math.max((float)backgroundImage.getHeight() / (float)backgroundImage.getDrawable().getIntrinsicHeight(), (float)backgroundImage.getWidth() / (float)backgroundImage.getDrawable().getIntrinsicWidth());

		// The extra 10% leaves room to pan, and rounding keeps three decimals. Example: 1.28 * 1.1
		// = 1.408.
		backgroundScale *= 1.1f;
		backgroundScale = Math.round(backgroundScale * 1000) / 1000.0f;

		// With the example numbers the horizontal overflow is 1000 * 1.408 - 1080 = 328 px.
		// Multiplying by 0.0f makes maxTranslateX always 0.
		maxTranslateX = (backgroundImage.getDrawable().getIntrinsicWidth() * backgroundScale) - backgroundImage.getMeasuredWidth();
		maxTranslateX = maxTranslateX * 0.0f / 2.0f;

		// minTranslateX is minus the full overflow (-328 in the example), so translateX ranges
		// from -328 to 0.
		minTranslateX = (backgroundImage.getDrawable().getIntrinsicWidth() * backgroundScale) - backgroundImage.getMeasuredWidth();
		minTranslateX = minTranslateX * -2.0f / 2.0f;

		// maxTranslateY is the full vertical overflow (1500 * 1.408 - 1920 = 192 in the example).
		// minTranslateY is always 0, so translateY ranges from 0 to 192.
		maxTranslateY = (backgroundImage.getDrawable().getIntrinsicHeight() * backgroundScale) - backgroundImage.getMeasuredHeight();
		maxTranslateY = maxTranslateY * 2.0f / 2.0f;

		minTranslateY = (backgroundImage.getDrawable().getIntrinsicHeight() * backgroundScale) - backgroundImage.getMeasuredHeight();
		minTranslateY = minTranslateY * 0.0f / 2.0f;

		// apply the translation right now
		translateX = minTranslateX / 2.0f;
		translateY = minTranslateY / 1.0f;

		applyBackgroundMatrix();
	}

	boolean backgroundMeasured = false;

	/**
	 * Window focus is the first point where the background's layout size is known, so the bounds
	 * are computed here if no sensor event got there first.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (MyApplication.backgroundPanning && hasFocus && !backgroundMeasured && isPortrait) {
			initBackgroundBounds();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The flag is cleared before recreate(), so the new instance's onResume sees false and
		// does not recreate again.
		if (MyApplication.refreshRequested) {
			MyApplication.refreshRequested = false;

			recreate();
		}

		if (MyApplication.backgroundPanning) {
			if (sensorManager != null) {
				if (isPortrait) {

					// Registered only in portrait at SENSOR_DELAY_GAME. onPause unregisters under
					// the same conditions.
					sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
				}
			}
		}

		// check the backup warning icon
		TextView tvBackupWarningIcon = findViewById(R.id.backupWarningIcon);
		// The backup warning icon shows once workSinceBackup reaches 144000 and hides below that.
		if (MyApplication.workSinceBackup >= 144000) {
			tvBackupWarningIcon.setVisibility(View.VISIBLE);
		} else {
			tvBackupWarningIcon.setVisibility(View.GONE);
		}

		// reset the aux timer state
		lastCountdownType = -9;
		cycleCompleted = false;
		readyForMore = false;
		auxTimerDirty = true;

		if (muteButton != null && unmuteButton != null) {

			if (MyApplication.muted) {
				muteButton.setVisibility(View.GONE);
				unmuteButton.setVisibility(View.VISIBLE);
			} else {
				muteButton.setVisibility(View.VISIBLE);
				unmuteButton.setVisibility(View.GONE);
			}
		}

		// clear the prevent dimming flag
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// check if we need to show the promode button on the home scree
		ViewGroup homeButtonPromode = findViewById(R.id.homebutton_promode);

		if (MyApplication.proUnlocked) {
			homeButtonPromode.setVisibility(View.GONE);
		}

		ViewGroup homeButtonSchedule = findViewById(R.id.homebutton_schedule);

		if (MyApplication.proUnlocked) {
			homeButtonSchedule.setVisibility(View.VISIBLE);
		} else {
			homeButtonSchedule.setVisibility(View.GONE);
		}

		// update the ranks label
		updateRankLabel();

		// update the stats
		refreshStats();
	}	public void applyBackgroundMatrix() {
		if (!MyApplication.backgroundPanning) {
			return;
		}

		if (!isPortrait) {
			return;
		}

		if (backgroundImage == null) {
			return;
		}

		Matrix matrix = new Matrix();

		matrix.postScale(backgroundScale, backgroundScale);

		matrix.postTranslate(translateX, translateY);

		backgroundImage.setImageMatrix(matrix);
	}



	/**
	 * For pro users with a hide filter on, status 2 projects are skipped when
	 * hideSuspendedProjects is set and status 1 projects when hideCompletedProjects is set.
	 * Otherwise every project counts.
	 */
	private void refreshStats() {
		// get the total number of projects and update it
		int currTotalProjects = MyApplication.instance.projects.size();

		TextView tvNumProjects = findViewById(R.id.tvNumProjects);

		if (MyApplication.proUnlocked && MyApplication.instance.projects.size() > 0 && (MyApplication.hideCompletedProjects || MyApplication.hideSuspendedProjects)) {
			// clamp the project count from completed and suspended projects.
			currTotalProjects = 0;

			for (Project currProject : MyApplication.instance.projects) {

				// check if project should skip
				if (MyApplication.hideSuspendedProjects && currProject.getStatus() == Project.STATUS_SUSPENDED) {
					continue;
				}

				if (MyApplication.hideCompletedProjects && currProject.getStatus() == Project.STATUS_COMPLETE) {
					continue;
				}

				// increment total
				currTotalProjects += 1;
			}
		}

		tvNumProjects.setText(String.valueOf(currTotalProjects));

		// update the projectlimit label
		TextView tvProjectLimit = findViewById(R.id.tvProjectLimit);

		if (MyApplication.proUnlocked) {
			tvProjectLimit.setText("");
		} else {
			tvProjectLimit.setText("/" + String.valueOf(MyApplication.projectLimit));
		}

		// get the total number of achievements and update it
		TextView tvTotalAchievements = findViewById(R.id.tvTotalAchievements);
		TextView tvNumAchievements = findViewById(R.id.tvNumAchievements);

		PomodoroDatabase db = new PomodoroDatabase(this);
		String achievementsUnlocked = String.valueOf(db.countAchievements());

		tvTotalAchievements.setText("/" + String.valueOf(MyApplication.instance.getAchievements().size()));

		tvNumAchievements.setText(Html.fromHtml(achievementsUnlocked));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The locale is applied before super.onCreate and setContentView, so the layout and
		// strings load in the override language.
		if (!MyApplication.languageOverride.isEmpty()) {
			MyApplication.instance.applyLocale(MyApplication.languageOverride, this);
		}

		super.onCreate(savedInstanceState);

		// initialize the sensor manager
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		// record start time
		startTimeMillis = System.currentTimeMillis();

		// Pre-fills the sample windows with zeros so they are full from the first sensor event.
		for (int i = 0; i < sampleWindowSize; i++) {
			xSamples.add(0.0f);
			ySamples.add(0.0f);
			zSamples.add(0.0f);
		}

		setContentView(R.layout.activity_main);

		// get the isPortrait value from the backgroundimage
		backgroundImage = findViewById(R.id.factory_background);

		// The background's tag decides isPortrait. Every sensor and matrix path checks it.
		if (backgroundImage.getTag().equals("portrait")) {
			isPortrait = true;
		} else {
			isPortrait = false;
		}

		// set the scale type for the background
		if (MyApplication.backgroundPanning && isPortrait) {
			// setImageMatrix in applyBackgroundMatrix only has an effect with ScaleType.MATRIX.
			// Otherwise the image is centre-cropped and never panned.
			backgroundImage.setScaleType(ImageView.ScaleType.MATRIX);
		} else {
			backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		// set the volume control stream to music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// clear the keep screen on flag
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.mlu_industrial_background));
		}

		if (MyApplication.labGuyMode) {
			// replace the images
			ImageView imgProjectsPerson = findViewById(R.id.img_projects_person);

			if (Build.VERSION.SDK_INT >= 21) {
				imgProjectsPerson.setImageDrawable(getResources().getDrawable(R.drawable.projects_labguy, getApplicationContext().getTheme()));
			} else {
				imgProjectsPerson.setImageDrawable(getResources().getDrawable(R.drawable.projects_labguy));
			}
		}

		// get the aux timer view
		auxTimerView = findViewById(R.id.aux_timer);
		auxTimerIcon = findViewById(R.id.aux_timer_icon);
		auxTimerText = findViewById(R.id.aux_timer_text);

		// add a click handler for the settings button
		ViewGroup homeButtonSettings = findViewById(R.id.homebutton_settings);
		homeButtonSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// start the settings activity
				Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);

				startActivity(intent);
			}
		});

		// clip to outline for rounded corners
		homeButtonSettings.setClipToOutline(true);

		// add a click handler for the stats button
		ViewGroup homebuttonStats = findViewById(R.id.homebutton_stats);
		homebuttonStats.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(), StatsActivity.class);

				startActivity(intent);
			}
		});

		// clip to outline for rounded corners
		homebuttonStats.setClipToOutline(true);

		// add a click handler for the backup button
		ViewGroup homebuttonBackup = findViewById(R.id.homebutton_backup);
		homebuttonBackup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(), BackupActivity.class);

				startActivity(intent);
			}
		});

		// clip to outline for rounded corners
		homebuttonBackup.setClipToOutline(true);

		// add a click handler for the projects button
		ViewGroup homebuttonProjects = findViewById(R.id.homebutton_projects);
		if (Build.VERSION.SDK_INT >= 21) {
			homebuttonProjects.setClipToOutline(true);
		}
		homebuttonProjects.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(), ProjectsActivity.class);

				startActivity(intent);
			}
		});

		// clip to outline for rounded corners
		homebuttonProjects.setClipToOutline(true);

		// add a click handler for the achievements button
		ViewGroup homebuttonAchievements = findViewById(R.id.homebutton_achievements);
		homebuttonAchievements.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(), AchievementsListing.class);

				startActivity(intent);
			}
		});

		// clip to outline for rounded corners
		homebuttonAchievements.setClipToOutline(true);

		// add a click handler for the pomodoros button
		ViewGroup homebuttonPomodoros = findViewById(R.id.button_pomodoros);
		if (Build.VERSION.SDK_INT >= 21) {
			homebuttonPomodoros.setClipToOutline(true);
		}
		homebuttonPomodoros.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(getApplicationContext(), PomodorosActivity.class);

				startActivity(i);
			}
		});

		// clip to outline for rounded corners
		homebuttonPomodoros.setClipToOutline(true);

		// add a click handler for the promode button
		ViewGroup homebuttonPromode = findViewById(R.id.homebutton_promode);
		homebuttonPromode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(getApplicationContext(), ProModeActivity.class);

				startActivity(i);
			}
		});

		// for the clipoutline so we have rounded corners
		homebuttonPromode.setClipToOutline(true);

		// check if we need to show the promode button on the home scree
		if (MyApplication.proUnlocked) {
			homebuttonPromode.setVisibility(View.GONE);
		}

		// add a click handler for the schedule button
		ViewGroup homebuttonSchedule = findViewById(R.id.homebutton_schedule);
		homebuttonSchedule.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(getApplicationContext(), ScheduleActivity.class);

				startActivity(i);
			}
		});

		// for the clipoutline so we have rounded corners
		homebuttonSchedule.setClipToOutline(true);

		// check if we need to show the schedule button on the home screen
		if (MyApplication.proUnlocked) {
			homebuttonSchedule.setVisibility(View.VISIBLE);
		} else {
			homebuttonSchedule.setVisibility(View.GONE);
		}

		// add a click handler for the about button
		ViewGroup homebuttonAbout = findViewById(R.id.homebutton_about);
		homebuttonAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(getApplicationContext(), AboutActivity.class);

				startActivity(i);
			}
		});

		// for the clipoutline so we have rounded corners
		homebuttonAbout.setClipToOutline(true);

		// add a click handler for the rank listing button
		ViewGroup homebuttonRank = findViewById(R.id.homebutton_rank);
		homebuttonRank.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), RanksListing.class);

				startActivity(i);
			}
		});

		// for the clipoutline so we have rounded corners
		homebuttonRank.setClipToOutline(true);

		// add a click handler for the toggle mute button
		muteButton = findViewById(R.id.mutebutton);

		muteButton.setAlpha(0.66f);

		unmuteButton = findViewById(R.id.unmutebutton);

		if (MyApplication.muted) {
			muteButton.setVisibility(View.VISIBLE);
			unmuteButton.setVisibility(View.GONE);
		} else {
			muteButton.setVisibility(View.GONE);
			unmuteButton.setVisibility(View.VISIBLE);
		}

		muteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// toggle mute status in pref
				MyApplication.muted = true;
				MyApplication.instance.toggleMute();

				// update images
				muteButton.setVisibility(View.GONE);
				unmuteButton.setVisibility(View.VISIBLE);
			}
		});

		unmuteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// toggle mute status in pref
				MyApplication.muted = false;
				MyApplication.instance.toggleMute();

				// update images
				muteButton.setVisibility(View.VISIBLE);
				unmuteButton.setVisibility(View.GONE);
			}
		});

		// check if the ticking is suppose to be in effect, and update it
		if (MyApplication.instance != null) {
			MyApplication.instance.updateTickingState();
		}

		// update the res id for debug activity
		if (MyApplication.debugBuild) {
			ImageView resIdImageView = findViewById(R.id.res_id);
			resIdImageView.setVisibility(View.VISIBLE);
		}

		// set up the dialog for the backup warning
		backupReminderDialog = new Dialog(this, R.style.darkDialogBreakChoice);

		backupReminderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		backupReminderDialog.setContentView(R.layout.dialog_dark_backups_reminder);
		backupReminderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		ViewGroup dialogContent = backupReminderDialog.findViewById(R.id.root_layout);
		dialogContent.setClipToOutline(true);

		// the dialog can't be cancelled
		backupReminderDialog.setCancelable(false);

		// set content text
		TextView tvContent = backupReminderDialog.findViewById(R.id.tvBackupsReminder);
		tvContent.setText(MyApplication.htmlToSpanned(getResources().getString(R.string.backups_reminder)));

		// setup the buttons
		Button btnRemindedOfBackups = backupReminderDialog.findViewById(R.id.btnRemindedOfBackups);
		btnRemindedOfBackups.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApplication.remindedAboutBackups = true;
				MyApplication.instance.putBooleanPref("settings_reminded_about_backups", MyApplication.remindedAboutBackups, false);

				backupReminderDialog.dismiss();

				reminderShowing = false;
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (MyApplication.backgroundPanning) {
			if (sensorManager != null) {
				if (isPortrait) {
					sensorManager.unregisterListener(this);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Registers the rank receiver (matched in onStop), shows any pending rank slider at once, then
	 * starts the ticker.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		isStarted = true;

		// check if we need to show the rank section
		ViewGroup ranksSection = findViewById(R.id.ranksSection);
		if (MyApplication.crybabyMode) {
			ranksSection.setVisibility(View.GONE);
		} else {
			ranksSection.setVisibility(View.VISIBLE);
		}

		LocalBroadcastManager.getInstance(this).registerReceiver(rankChangeReceiver, new IntentFilter("com.obneza.pomochallenge.rank-change"));

		MyApplication.instance.checkNewDay();

		// show rank slider if there's one to show
		showRankSlider();

		// start the ticker
		startTicker();

		if (!reminderShowing) {
			// The backup reminder appears once completedWorkSessions reaches 20, until it has been
			// acknowledged, and only if it is not already up.
			if (backupReminderDialog != null && !backupReminderDialog.isShowing() && MyApplication.completedWorkSessions >= 20 && !MyApplication.remindedAboutBackups) {
				reminderShowing = true;
				backupReminderDialog.show();
			}
		}
	}

	/**
	 * Cancels the ticker, dismisses the reminder dialog and unregisters the receiver that onStart
	 * registered.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		isStarted = false;

		if (ticker != null) {
			ticker.cancel();
		}

		if (backupReminderDialog != null) {
			if (backupReminderDialog.isShowing()) {
				backupReminderDialog.dismiss();
				// not acknowledged: onStart shows it again
				reminderShowing = false;
			}
		}

		LocalBroadcastManager.getInstance(this).unregisterReceiver(rankChangeReceiver);
	}


}
