package com.obneza.pomochallenge;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Builds a weekly work schedule in steps. Panel 4 shows the saved schedule, panel 2 picks days,
 * panel 3 edits one day's periods and total, and panel 5 sets strictness. Progress through these
 * panels lives in MyApplication fields, so it outlasts a recreated activity.
 */
public class ScheduleActivity extends AppCompatActivity {
    //arrays
	CheckBox[] dayCheckBoxes;
	/**
	 * Day arrays are sized 8 and used at indexes 1 to 7, leaving index 0 null. The numbering
	 * matches Calendar.DAY_OF_WEEK (1 is Sunday), which refreshScheduleStatus relies on when it
	 * compares weekday with today.
	 */
	TextView[] dayNameViews;
	LinearLayout[] dayRowLayouts;

	//Layout elements
	Context activityContext;
	ActionBar actionBar;
	LinearLayout periodListLayout;
	ViewGroup dayOfWeekGroup;
	ScrollView helpScrollView;
	ViewGroup scheduleGroup;
	ScrollView daysPage;
	ViewGroup oneDayPage;
	ScrollView schedulePage;
	ViewGroup strictnessPage;
	RelativeLayout activityBar;
	RelativeLayout helpBar;
	TextView activityTitle;
	SquareButton helpButton, backButton;
	CheckBox allDaysSameCheckBox;
	SeekBar dayDurationSeekBar;
	SeekBar strictnessSeekBar;
	TextView thisDayTimeText;
	TextView howLongThisDayText;
	TextView workPeriodNotice;
	TextView strictnessSettingText;
	TextView strictnessNoticeText;
	Button addPeriodButton;
	ImageButton nextDayButton, prevDayButton;
	ImageButton firstDayButton, strictnessPrevButton;
	Button enableScheduleButton, disableScheduleButton;
	Button nextFinishButton;

	//Sub-screens and help
	int helpPage = 0;
	int mainPage = 1;
	/**
	 * Action codes for navigateToDay. They sit far above 1 to 8, so they cannot be mistaken for
	 * the day numbers that navigateToDay also accepts.
	 */
	int prevDayAction = 6059;
	int nextDayAction = 6060;
	int firstDayAction = 6061;
	int strictnessPrevAction = 6062;
	Integer unusedBoxedInt = null;
	Integer boxedZero = 0;
	Integer boxedZeroCopy = boxedZero;
	Toast pendingToast = null;
	/**
	 * updateDaySelection reacts only when updatingChecks is false and userChangedDays is true,
	 * which separates taps from checkboxes set by code.
	 */
	boolean updatingChecks = false;
	boolean userChangedDays = false;

	//Other data
	int pendingStartMinute = 0;	//Minute of the day at which the work period being added starts.
	int pendingEndMinute = 0;	//Same thing, but for the end of a work period.

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and setContentView, so every string and layout loaded below
		// is resolved after the override.
		if(!MyApplication.languageOverride.isEmpty()) MyApplication.instance.applyLocale(MyApplication.languageOverride,this);
		activityContext = this;
		userChangedDays = false;
		super.onCreate(savedInstanceState);

		int lightOrDarkTheme = MyApplication.getThemeRes();
		// Must come before setContentView, or the inflated views would keep the previous theme.
		setTheme(lightOrDarkTheme);

		//Set the status bar color to match the current theme.
		if(Build.VERSION.SDK_INT >= 21) {
			// The light status bar flag needs API 23, so on API 21 and 22 the light theme falls
			// through to the header bar color below.
			if(lightOrDarkTheme == R.style.AppLightTheme && Build.VERSION.SDK_INT >= 23) {
				getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.activity_bgr_light));
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			} else {
				getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.headerbar_bgr));
				//If running on API level 23 or above (as in, >= 23)
				if(Build.VERSION.SDK_INT >= 23) {
					//Make sure the icons in the status bar show up as white instead of black
					int flags = getWindow().getDecorView().getSystemUiVisibility();
					// Clears only the light status bar bit and keeps the other visibility flags
					// already set on the decor view.
					flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
					getWindow().getDecorView().setSystemUiVisibility(flags);
				}
			}
		}

		setContentView(R.layout.activity_schedule);
		dayRowLayouts = new LinearLayout[8];
		dayCheckBoxes = new CheckBox[8];
		dayNameViews = new TextView[8];
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		//Set the action bar's layout to match the header_bar layout
		LayoutInflater inflator = LayoutInflater.from(this);
		actionBar.setCustomView(inflator.inflate(R.layout.header_bar,null));
		actionBar.setDisplayShowCustomEnabled(true);

		activityBar = findViewById(R.id.activityBar);
		helpBar = findViewById(R.id.helpBar);

		activityTitle = findViewById(R.id.activityTitle);
		activityTitle.setText(getResources().getString(R.string.schedule));

		TextView helpTitle = findViewById(R.id.helpTitle);
		helpTitle.setText(getResources().getString(R.string.schedule).toUpperCase() + " " + getResources().getString(R.string.help));

		helpButton = findViewById(R.id.btnHelp);
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPage(helpPage);
				MyApplication.instance.scheduleSection = helpPage;
			}
		});
		//Pin the help button to the right edge
		RelativeLayout.LayoutParams helpButtonParams = (RelativeLayout.LayoutParams)helpButton.getLayoutParams();
		helpButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		helpButton.setLayoutParams(helpButtonParams);

		//Action bar's back button
		backButton = findViewById(R.id.btnBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		//Let the close help button know what to do when it's pressed
		SquareButton closeHelpButton = findViewById(R.id.btnCloseHelp);
		closeHelpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPage(mainPage);
			}
		});

		dayOfWeekGroup = findViewById(R.id.alldotw);
		helpScrollView = findViewById(R.id.schedule_help_group);
		scheduleGroup = findViewById(R.id.schedule_group);
		daysPage = findViewById(R.id.daysPage);
		oneDayPage = findViewById(R.id.oneDayPage);
		schedulePage = findViewById(R.id.schedulePage);
		strictnessPage = findViewById(R.id.strictnessPage);

		allDaysSameCheckBox = findViewById(R.id.schedule_checkbox_all_days_same);
		// Restored before its listener is attached, so this call writes nothing back.
		allDaysSameCheckBox.setChecked(MyApplication.scheduleAllDaysSame);
		ViewGroup vgAllDaysSame = findViewById(R.id.vgAllDaysSame);
		vgAllDaysSame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(allDaysSameCheckBox.isChecked()) {
					allDaysSameCheckBox.setChecked(false);
				} else {
					allDaysSameCheckBox.setChecked(true);
				}
			}
		});

		strictnessSettingText = findViewById(R.id.tvStrictnessSetting);
		strictnessNoticeText = findViewById(R.id.tvStrictnessNotice);
		strictnessNoticeText.setText(Html.fromHtml(getResources().getString(R.string.strictness_notice)));
		strictnessSeekBar = findViewById(R.id.sbStrictness);
		// Set before the listener is attached, so it does not call updateStrictness; showPanel(5)
		// does that when the panel opens.
		strictnessSeekBar.setProgress(1);
		strictnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateStrictness();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				updateStrictness();
			}
		});

		dayDurationSeekBar = findViewById(R.id.sbHowLongThisDay);
		// Progress 24 means a total of 600 + 24 * 600 = 15000, as computed in updateDuration.
		// Dragging only redraws the text; the total goes into the schedule when the touch ends.
		dayDurationSeekBar.setProgress(24);
		dayDurationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateDuration(false);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				updateDuration(true);
			}
		});

		thisDayTimeText = findViewById(R.id.tvThisDayTime);
		howLongThisDayText = findViewById(R.id.tvHowLongThisDay);
		workPeriodNotice = findViewById(R.id.tvWorkPeriodNotice);
		workPeriodNotice.setText(Html.fromHtml(getResources().getString(R.string.work_period_notice)));


		addPeriodButton = findViewById(R.id.btnAddSchedulePeriod);
		addPeriodButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddPeriodDialog();
			}
		});

		strictnessPrevButton = findViewById(R.id.btnStrictnessPrev);
		strictnessPrevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateToDay(strictnessPrevAction);
			}
		});

		firstDayButton = findViewById(R.id.btnFirstDay);
		firstDayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				navigateToDay(firstDayAction);
			}
		});

		nextDayButton = findViewById(R.id.btnNextDay);
		nextDayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateToDay(nextDayAction);
			}
		});

		prevDayButton = findViewById(R.id.btnPrevDay);
		prevDayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateToDay(prevDayAction);
			}
		});

		allDaysSameCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				MyApplication.scheduleAllDaysSame = allDaysSameCheckBox.isChecked();
			}
		});

		Button prevCancelButton = findViewById(R.id.btnPrevCancel);
		// Returns to the overview with all days selected again, without touching the working
		// schedule.
		prevCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAllDays();
				showPanel(4);
			}
		});

		enableScheduleButton = findViewById(R.id.btnEnableSchedule);
		enableScheduleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Order matters: selectAllDays resets the day flags and checkboxes, then
				// createDefaultSchedule replaces the working schedule with seven empty days keyed
				// 1 to 7 before the days panel opens.
				MyApplication.instance.resetSchedule();
				selectAllDays();
				createDefaultSchedule();
				showPanel(2);	//Move to the days page
			}
		});

		disableScheduleButton = findViewById(R.id.btnDisableSchedule);
		disableScheduleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MyApplication.instance.resetSchedule();
				selectAllDays();
				showPanel(4);	//Move to the schedule configuration panel
			}
		});

		nextFinishButton = findViewById(R.id.btnNextFinish);
		nextFinishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyDaySelection();
			}
		});

		periodListLayout = findViewById(R.id.thisDayPeriods);

		dayRowLayouts[1] = findViewById(R.id.schedule_select_one_dotw1);
		dayCheckBoxes[1] = findViewById(R.id.schedule_checkbox_select_dotw1);
		dayNameViews[1] = findViewById(R.id.schedule_select_dotw1_day_name);
		dayRowLayouts[2] = findViewById(R.id.schedule_select_one_dotw2);
		dayCheckBoxes[2] = findViewById(R.id.schedule_checkbox_select_dotw2);
		dayNameViews[2] = findViewById(R.id.schedule_select_dotw2_day_name);
		dayRowLayouts[3] = findViewById(R.id.schedule_select_one_dotw3);
		dayCheckBoxes[3] = findViewById(R.id.schedule_checkbox_select_dotw3);
		dayNameViews[3] = findViewById(R.id.schedule_select_dotw3_day_name);
		dayRowLayouts[4] = findViewById(R.id.schedule_select_one_dotw4);
		dayCheckBoxes[4] = findViewById(R.id.schedule_checkbox_select_dotw4);
		dayNameViews[4] = findViewById(R.id.schedule_select_dotw4_day_name);
		dayRowLayouts[5] = findViewById(R.id.schedule_select_one_dotw5);
		dayCheckBoxes[5] = findViewById(R.id.schedule_checkbox_select_dotw5);
		dayNameViews[5] = findViewById(R.id.schedule_select_dotw5_day_name);
		dayRowLayouts[6] = findViewById(R.id.schedule_select_one_dotw6);
		dayCheckBoxes[6] = findViewById(R.id.schedule_checkbox_select_dotw6);
		dayNameViews[6] = findViewById(R.id.schedule_select_dotw6_day_name);
		dayRowLayouts[7] = findViewById(R.id.schedule_select_one_dotw7);
		dayCheckBoxes[7] = findViewById(R.id.schedule_checkbox_select_dotw7);
		dayNameViews[7] = findViewById(R.id.schedule_select_dotw7_day_name);
		for(int d = 1; d < 8; d++) {
			dayCheckBoxes[d].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					userChangedDays = true;
					updateDaySelection();
				}
			});
			// Copied into a final local because the listener cannot capture the changing loop
			// variable d.
			final int dayNumber = d;
			dayRowLayouts[d].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Only the box is toggled here; its own listener then runs updateDaySelection.
					userChangedDays = true;
					if(dayCheckBoxes[dayNumber].isChecked()) {
						dayCheckBoxes[dayNumber].setChecked(false);
					} else {
						dayCheckBoxes[dayNumber].setChecked(true);
					}
				}
			});
		}

		TextView scheduleHelpText = findViewById(R.id.tvScheduleHelp);
		scheduleHelpText.setText(Html.fromHtml(getResources().getString(R.string.schedule_help)));

		showPage(mainPage);		//Display the appropriate view group

		// Restores only when a panel number was stored and a working schedule exists; otherwise it
		// starts on the overview with every day selected.
		if((MyApplication.schedulePanel > 0)&&(MyApplication.editedSchedule != null)) {
			restoreState();		//Restore the state kept in MyApplication
		} else {
			selectAllDays();	//Make sure all days of the week are selected by default
			showPanel(4);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Skipped on recreation such as rotation, where isFinishing is false, so the panel, open
		// day and working schedule survive it. On a real finish the state goes back to the
		// overview panel 4, with no day open, every day selected and a count of 7.
		if(isFinishing()) {
			//Clear any unneeded references and throw the variables being used back to their defaults
			MyApplication.editedSchedule = null;
			MyApplication.schedulePanel = 4;
			MyApplication.scheduleDay = 0;
			Arrays.fill(MyApplication.scheduleSelectedDays,true);
			MyApplication.scheduleSelectedDayCount = 7;
		}
	}

	@Override
	public void onBackPressed() {
		// While help is open, Back closes help instead of leaving the activity.
		if(MyApplication.instance.scheduleSection == helpPage) {
			showPage(mainPage);
			MyApplication.instance.scheduleSection = mainPage;
		} else super.onBackPressed();
	}

	private void showPage(int page) {
		if(page == helpPage) {
			scheduleGroup.setVisibility(View.GONE);
			activityBar.setVisibility(View.GONE);
			helpScrollView.setVisibility(View.VISIBLE);
			helpBar.setVisibility(View.VISIBLE);
		}
		if(page == mainPage) {
			scheduleGroup.setVisibility(View.VISIBLE);
			activityBar.setVisibility(View.VISIBLE);
			helpScrollView.setVisibility(View.GONE);
			helpBar.setVisibility(View.GONE);
		}
		// Recorded so onBackPressed can tell whether help is open.
		MyApplication.instance.scheduleSection = page;
	}

	private void hideDayPages() {
		schedulePage.setVisibility(View.GONE);
		daysPage.setVisibility(View.GONE);
		oneDayPage.setVisibility(View.GONE);
		strictnessPage.setVisibility(View.GONE);
	}

	private void applyDaySelection() {
		//Eliminate any sessions that are not on days that the user has selected.
		if((MyApplication.editedSchedule != null)&&(MyApplication.editedSchedule.days.size() == 7)) {
			for(int dd = 1; dd <= 7; dd++) {
				DayTally day = MyApplication.editedSchedule.findDay(dd);
				if(!dayCheckBoxes[dd].isChecked()) {	//Eliminate sessions on this day because the user disabled it.
					day.total = 0;
					day.sessions.clear();
				}
			}
			//Save this edited schedule
			MyApplication.instance.saveSchedule(MyApplication.editedSchedule);
			//Make sure all days of the week are selected by default
			selectAllDays();
			//Move to the schedule configuration panel
			showPanel(4);
		} else {
			Log.d("pc_sched","##### THERE WAS AN ERROR IN SETTING SCHEDULE. Days size: " + String.valueOf(MyApplication.editedSchedule.days.size()));
		}
	}

	/**
	 * direction is either one of the four action codes or a day number from 1 to 7, which
	 * restoreState passes straight in. The resulting nextDay picks the target: 0 opens the days
	 * panel, 1 to 7 opens that day, and 8 or more opens the strictness panel.
	 */
	private void navigateToDay(int direction) {
		//Assemble a list of all the days that are currently selected.
		int afterLastDay = 8;
		ArrayList<Integer> enabledDays = new ArrayList<>();
		// Days are visited Monday (2) to Saturday (7), then Sunday (1) last. With Monday,
		// Wednesday and Sunday selected the list is [2, 4, 1, 8].
		for(int f = 2; f < MyApplication.scheduleSelectedDays.length; f++) {
			if(MyApplication.scheduleSelectedDays[f]) {
				enabledDays.add(f);
			}
		}
		//Add Sunday (day 1) last if it is enabled
		if(MyApplication.scheduleSelectedDays[1]) enabledDays.add(Integer.valueOf(1));

		// The trailing 8 makes "next" from the last selected day land on the strictness panel. It
		// also keeps get(0) valid when no day is selected, in which case firstDayAction goes
		// straight to strictness.
		enabledDays.add(afterLastDay);	//Tack on an 8 for when the user is done editing and needs to go to the next page

		//A day number passed in directly is used as is
		int nextDay = direction;

		if(direction == firstDayAction) nextDay = enabledDays.get(0);
		if(direction == strictnessPrevAction) {
			if(MyApplication.scheduleAllDaysSame) {
				//If all days same is selected, and you press "back" on the strictness screen, go to day 1.
				nextDay = 1;
			} else {
				//Otherwise go to the last selected day.
				for(int e = (enabledDays.size() - 1); e >= 0; e--) {
					if(enabledDays.get(e) < afterLastDay) {
						if(e == 0) {
							nextDay = enabledDays.get(0);
						} else nextDay = enabledDays.get(e);
						break;
					}
				}
			}

		};
		if(direction == nextDayAction) {
			if(MyApplication.scheduleAllDaysSame) {
				//If all days same is selected, go to the strictness page unless the current day has no work scheduled.
				for(int a = 0; a < enabledDays.size(); a++) {
					if(enabledDays.get(a) == MyApplication.scheduleDay) {
						DayTally day = MyApplication.editedSchedule.findDay(MyApplication.scheduleDay);
						if(day.sessions.size() == 0) {
							workPeriodNotice.setVisibility(View.VISIBLE);
							return;
						}
						break;
					}
				}
				nextDay = 8;
			} else {
				//Otherwise nextDay should move forward 1 day in the enabledDays array.
				for(int b = 0; b < enabledDays.size(); b++) {
					if(enabledDays.get(b) == MyApplication.scheduleDay) {
						DayTally day = MyApplication.editedSchedule.findDay(MyApplication.scheduleDay);
						// A day with no periods cannot be left going forward: the notice is shown
						// and the panel stays. In [2, 4, 1, 8], going next from 1 gives 8.
						if(day.sessions.size() > 0) {
							if(b < (enabledDays.size() - 1)) {
								nextDay = enabledDays.get(b + 1);
							} else nextDay = enabledDays.get(b);	//End of the list
							break;
						} else {
							workPeriodNotice.setVisibility(View.VISIBLE);
							return;
						}
					}
				}
			}
		}
		if(direction == prevDayAction) {
			if(MyApplication.scheduleAllDaysSame == true) {
				//If all days same is selected, nextDay clears to 0.
				nextDay = 0;
			} else {
				//Otherwise nextDay should move back 1 day in the enabledDays array.
				boolean pastCurrent = false;
				// Searches from the end; stepping back from the first selected day (index 0)
				// returns to the days panel.
				for(int c = (enabledDays.size() - 1); c >= 0; c--) {
					if(enabledDays.get(c).intValue() == MyApplication.scheduleDay) {
						if(c == 0) {
							//At the start of the list, go back to the days page
							nextDay = 0;
						} else {
							nextDay = enabledDays.get(c - 1).intValue();
						}
						pastCurrent = true;
					}
					if(pastCurrent) break;
				}
			}
		}

		//We've now got an int that represents what day the user is going to, or if they're going to the
		//schedule configuration panel, or if they're going back to the days panel.
		if((nextDay > 0)&&(nextDay < afterLastDay)) {
			TextView pageTitle = findViewById(R.id.tvOneDayTitle);

			//Store the seek bar's duration on the day being left
			updateDuration(true);
			periodListLayout.setVisibility(View.GONE);
			periodListLayout.removeAllViews();
			DayTally day = MyApplication.editedSchedule.findDay(nextDay);
			// A day with total 0 takes the total of the selected day listed just before it. The
			// first day in the list has no such day, so the bar keeps whatever it showed.
			if(day.total == 0) {
				//No total on this day yet: take the one from the selected day before it.
				int previousDay = 0;
				for(int g = 0; g < enabledDays.size(); g++) {
					if(enabledDays.get(g) != day.weekday) {
						previousDay = enabledDays.get(g);
					} else {
						break;
					}
				}
				if((previousDay > 0)&&(previousDay < afterLastDay)) {
					DayTally previous = MyApplication.editedSchedule.findDay(previousDay);
					// Inverse of updateDuration: a total of 15000 gives 15000 / 600 - 1 = 24.
					dayDurationSeekBar.setProgress((previous.total / 600) - 1);
				}
			} else {
				dayDurationSeekBar.setProgress((day.total / 600) - 1);
			}
			updateDuration(false);	//Only update the displayed duration
			if(MyApplication.scheduleAllDaysSame) {
				pageTitle.setText(getString(R.string.all_selected_days));
				howLongThisDayText.setText(Html.fromHtml(String.format(getString(R.string.schedule_how_long_this_day),getString(R.string.all_selected_day))));
			}
			else {
				String[] mcDayNames = MyApplication.weekdayNames;
				pageTitle.setText(mcDayNames[nextDay]);
				howLongThisDayText.setText(Html.fromHtml(String.format(getString(R.string.schedule_how_long_this_day),mcDayNames[nextDay])));
			}
			if(day.sessions.size() == 0) {
				// Only the first selected day shows the notice right away. Later days get the
				// warning text but hidden, and it appears only if the user tries to move on
				// without adding a period.
				if((nextDay == enabledDays.get(0).intValue())) {
					workPeriodNotice.setText(Html.fromHtml(getResources().getString(R.string.work_period_notice)));
					workPeriodNotice.setVisibility(View.VISIBLE);
				} else {
					workPeriodNotice.setText(Html.fromHtml(getResources().getString(R.string.work_period_warning)));
					workPeriodNotice.setVisibility(View.GONE);
				}
			} else {
				workPeriodNotice.setVisibility(View.GONE);
				for(int h = 0; h < day.sessions.size(); h++) {
					addPeriodView(day.sessions.get(h));
				}
				periodListLayout.setVisibility(View.VISIBLE);
			}

			showPanel(3);	//Open the "edit one day" page
			// Set before the final updateDuration, which then writes the bar's total into the
			// newly opened day; this is also how a day whose total was 0 gets a value.
			MyApplication.scheduleDay = nextDay;	//Record which day this panel is for in a place that will survive orientation change
			updateDuration(true);
		} else if(nextDay == 0) {
			showPanel(2);	//Open the "select days" panel
			MyApplication.scheduleDay = 0;
		} else if(nextDay > (afterLastDay - 1)) {
			showPanel(5);	//Open the strictness panel
			MyApplication.scheduleDay = 0;
		}
	}

	private void showPanel(int panelNumber) {
		//First we hide ALL the possible panels, then we just make the visible one we need visible.
		hideDayPages();

		// Each panel shown is also stored in schedulePanel so restoreState can reopen it. A number
		// other than 2 to 5 leaves every panel hidden and the stored number unchanged.
		if(panelNumber == 3) {
			oneDayPage.setVisibility(View.VISIBLE);
			MyApplication.schedulePanel = panelNumber;
		}
		if(panelNumber == 5) {
			updateStrictness();
			strictnessPage.setVisibility(View.VISIBLE);
			MyApplication.schedulePanel = panelNumber;
		}
		if(panelNumber == 2) {
			daysPage.setVisibility(View.VISIBLE);
			MyApplication.schedulePanel = panelNumber;
		}
		if(panelNumber == 4) {
			// Opening the overview always resets the day selection.
			selectAllDays();
			refreshScheduleStatus();
			schedulePage.setVisibility(View.VISIBLE);
			MyApplication.schedulePanel = panelNumber;
		}
	}

	/**
	 * Adds one deletable row for a period to the open day's list. Minutes since midnight show as
	 * HH:MM, or in 12-hour form when the device uses it: 0 shows 12:00 am, 750 shows 12:30 pm,
	 * 1439 shows 11:59 pm.
	 */
	public void addPeriodView(TimeSession session) {
		Calendar calendar = Calendar.getInstance();
		int intCurrentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		int intCurrentHour = calendar.get(Calendar.HOUR_OF_DAY);
		int intCurrentMinute = calendar.get(Calendar.MINUTE);

		//This session's start and end times are both stored in one string for display.
		String sessionTimeString = String.format("%02d",(session.start / 60)) + ":" + String.format("%02d",(session.start % 60)) + " - " + String.format("%02d",(session.end / 60)) + ":" + String.format("%02d",(session.end % 60));
		//Convert it to 12 hour format if necessary
		if(!android.text.format.DateFormat.is24HourFormat(getApplicationContext())) {
			String displayStart = "am";
			String displayEnd = "am";
			int displayHours = 0;
			if((session.start / 60) >= 12) {
				displayHours = (session.start / 60);
				if(displayHours > 12) displayHours -= 12;
				displayStart = "pm";
			} else {
				displayHours = (session.start / 60);
			}
			if(displayHours == 0) {
				displayHours = 12;
			}
			int displayEndHours = 0;
			if((session.end / 60) >= 12) {
				displayEndHours = (session.end / 60);
				if(displayEndHours > 12) displayEndHours -= 12;
				displayEnd = "pm";
			} else {
				displayEndHours = (session.end / 60);
			}
			if(displayEndHours == 0) {
				displayEndHours = 12;
			}
			String startHours = String.format("%d",displayHours);
			String endHours = String.format("%d",displayEndHours);
			sessionTimeString = startHours + ":" + String.format("%02d",(session.start % 60)) + " " + displayStart + " - " + endHours + ":" + String.format("%02d",(session.end % 60)) + " " + displayEnd;
		}
		final WorkPeriodView periodView = new WorkPeriodView(this,sessionTimeString, false, true,session);
		ImageButton periodDeleteButton = periodView.findViewById(R.id.btnDeletePeriod);

		periodDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the period from the schedule data, then drops its row.
                removePeriod(periodView.period);
                periodListLayout.removeView(periodView);
            }
        });

		periodListLayout.addView(periodView);
	}

	public void updateDaySelection() {
		int daysSelected = 0;
		for(int d = 1; d < 8; d++) {
			if(!dayCheckBoxes[d].isChecked()) {
				//The day is unchecked. Dim its name.
				dayNameViews[d].setAlpha(0.33f);
				MyApplication.scheduleSelectedDays[d] = false;
			} else {
				daysSelected += 1;
				MyApplication.scheduleSelectedDays[d] = true;
				dayNameViews[d].setAlpha(1.0f);
			}
		}
		if(daysSelected > 0) {
			firstDayButton.setVisibility(View.VISIBLE);
		} else firstDayButton.setVisibility(View.INVISIBLE);

		// Toasts fire only for taps, and scheduleSelectedDayCount holds the previous count. The "full" toast
		// needs a rise to 7 from fewer, and the "less than 7" toast needs a drop from exactly 7,
		// so moving between 3 and 4 days shows nothing.
		if((!updatingChecks)&&(userChangedDays)) { //Only react to changes made by the user
			if((daysSelected == 7)&&(daysSelected > MyApplication.scheduleSelectedDayCount)) {
				//Show a toast since all 7 days are now selected.
				if(pendingToast != null) pendingToast.cancel();
				pendingToast = Toast.makeText(this,MyApplication.instance.getRandomLocalizedString(R.array.full7Days),Toast.LENGTH_SHORT);
				pendingToast.show();
			} else if((daysSelected < 7)&&(MyApplication.scheduleSelectedDayCount == 7)) {
				//Show a toast since fewer than 7 days are now selected.
				if(pendingToast != null) pendingToast.cancel();
				pendingToast = Toast.makeText(this,MyApplication.instance.getRandomLocalizedString(R.array.lessThan7Days),Toast.LENGTH_SHORT);
				pendingToast.show();
			}
		}
		// Updated on every call, programmatic ones included, so the next comparison starts from
		// the current count.
		MyApplication.scheduleSelectedDayCount = daysSelected;
	}
	/**
	 * Matches by identity, not by value, and scans every day. In all-same mode one TimeSession
	 * instance sits in all seven days, so one delete removes it everywhere; a period with equal
	 * times that was added separately stays.
	 */
	public void removePeriod(TimeSession session) {
		for(int dayIndex = 0; dayIndex < MyApplication.editedSchedule.days.size(); dayIndex++) {
			if(MyApplication.editedSchedule.days.get(dayIndex).sessions.size() > 0) {
				//Find period to delete
				Iterator<TimeSession> iterator = MyApplication.editedSchedule.days.get(dayIndex).sessions.iterator();
				while(iterator.hasNext()) {
					if(iterator.next() == session) {
						iterator.remove();
					}
				}
			}
		}
	}
	/**
	 * Seven empty days keyed 1 to 7, with no day open and all-same turned off.
	 */
	public void createDefaultSchedule() {
		MyApplication.editedSchedule = new TallyHistory();
		for(int cd = 1; cd < 8; cd++) {
			DayTally day = new DayTally();
			day.weekday = cd;
			MyApplication.editedSchedule.days.add(day);
			MyApplication.scheduleSelectedDays[cd] = true;
			MyApplication.scheduleDay = 0;
			MyApplication.scheduleAllDaysSame = false;
			allDaysSameCheckBox.setChecked(false);
		}
	}

	void showAddPeriodDialog() {
		// Nothing opens unless the working schedule has all 7 days and a single day from 1 to 7 is
		// open.
		if((MyApplication.editedSchedule == null)||(MyApplication.editedSchedule.days.size() != 7)) return;
		if((MyApplication.scheduleDay < 1)||(MyApplication.scheduleDay > 7)) return;

		TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
				int startTime = pendingStartMinute;
				// Minutes since midnight, so 17:30 gives 1050. An end of 00:00 becomes 1439
				// (23:59), so a period can run to the end of the day. A start equal to or after
				// the end is rejected with a toast.
				pendingEndMinute = (hourOfDay * 60) + minute;
				//Treat midnight as the end of the day.
				if(pendingEndMinute == 0) pendingEndMinute = 1439;
				//Check to make sure the start time is not greater than or equal to the end time.
				if(startTime >= pendingEndMinute) {
					Toast.makeText(activityContext,R.string.invalid_work_period,Toast.LENGTH_LONG).show();
				} else {
					//If "days all same" is selected, the session is added to every day of the schedule.
					TimeSession session = new TimeSession();
					session.start = pendingStartMinute;
					session.end = pendingEndMinute;
					// In all-same mode the same session object goes into all seven days, which is
					// what lets removePeriod delete it from all of them at once.
					if(MyApplication.scheduleAllDaysSame) {
						for(int d = 1; d <= 7; d++) {
							MyApplication.editedSchedule.findDay(d).sessions.add(session);
						}
					} else {
						MyApplication.editedSchedule.findDay(MyApplication.scheduleDay).sessions.add(session);
					}
					addPeriodView(session);
					workPeriodNotice.setVisibility(View.GONE);
					periodListLayout.setVisibility(View.VISIBLE);
				}
				// Both pending values are reset whether the period was added or rejected.
				pendingStartMinute = 0; pendingEndMinute = 0;
			}
		};

		// The end dialog is built first so the start listener can preset and open it. The start
		// dialog opens first, defaulting to 10:00, and the end dialog follows it.
		final TimePickerDialog endPeriodTimeDialog = new TimePickerDialog(this, endTimeListener, 12, 0, android.text.format.DateFormat.is24HourFormat(this));
		endPeriodTimeDialog.setTitle("End of work period");

		TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
				pendingStartMinute = (hourOfDay * 60) + minute;	//First calculate what the user chose for a start time and record that.
				//Suggest an end time two hours after the start, capped at the end of the day.
				int suggestedEndTime = Math.min(24, (hourOfDay + 2));
				// Example: a start of 21:30 suggests 23:30 (1410). A start of 22:30 caps the hour
				// at 24, giving 1470, which is 1440 or more, so 23:59 is preset instead.
				suggestedEndTime = ((suggestedEndTime * 60) + minute);
				if(suggestedEndTime >= 1440) {
					endPeriodTimeDialog.updateTime(23,59);
				} else {
					endPeriodTimeDialog.updateTime(Math.min(24,(hourOfDay + 2)), minute);
				}
				endPeriodTimeDialog.show();
			}
		};

		final TimePickerDialog startPeriodTimeDialog = new TimePickerDialog(activityContext, startTimeListener, 10, 0, android.text.format.DateFormat.is24HourFormat(this));

		startPeriodTimeDialog.setTitle("Start of work period");
		startPeriodTimeDialog.show();
	}
	/**
	 * The seven setChecked calls each trigger updateDaySelection; updatingChecks keeps them from
	 * raising toasts. Any toast still showing is cancelled.
	 */
	public void selectAllDays() {
		//Select all days of the week by default
		updatingChecks = true;
		//Get back to the top of the scroll views
		schedulePage.fullScroll(ScrollView.FOCUS_UP);
		schedulePage.smoothScrollTo(0, 0);
		daysPage.fullScroll(ScrollView.FOCUS_UP);
		daysPage.smoothScrollTo(0, 0);
		MyApplication.scheduleSelectedDayCount = 7;
		MyApplication.scheduleAllDaysSame = false;
		if(pendingToast != null) pendingToast.cancel();
		pendingToast = null;
		for(int ds = 1; ds < 8; ds++) {
			dayCheckBoxes[ds].setChecked(true);
		}
		firstDayButton.setVisibility(View.VISIBLE);
		updatingChecks = false;
	}
	/**
	 * Replays stored state into the widgets with toasts suppressed. navigateToDay gets the stored
	 * day number directly and rebuilds that day's page, then showPanel reopens the stored panel.
	 */
	public void restoreState() {
		updatingChecks = true;
		allDaysSameCheckBox.setChecked(MyApplication.scheduleAllDaysSame);
		for(int da = 1; da < 8; da++) {
			dayCheckBoxes[da].setChecked(MyApplication.scheduleSelectedDays[da]);
		}
		if(MyApplication.scheduleDay > 0) navigateToDay(MyApplication.scheduleDay);
		showPanel(MyApplication.schedulePanel);
		updatingChecks = false;
	}

	/**
	 * Builds the overview from MyApplication.activeSchedule rather than the working schedule.
	 * Lists and totals are found by the ids dotw1_periods to dotw7_periods and dotw1_time to
	 * dotw7_time, so the layout must define all fourteen. A day missing from the schedule shows a
	 * total of 0.
	 */
	public void refreshScheduleStatus() {
		//Before showing the final schedule panel, we need to show the user what they just made.
		schedulePage.fullScroll(ScrollView.FOCUS_UP);
		schedulePage.smoothScrollTo(0, 0);
		TextView schedStatusText = findViewById(R.id.tvScheduleStatus);
		if(MyApplication.instance.hasPendingSchedule()) {
			dayOfWeekGroup.setVisibility(View.VISIBLE);
			enableScheduleButton.setVisibility(View.GONE);
			schedStatusText.setVisibility(View.GONE);
			disableScheduleButton.setVisibility(View.VISIBLE);
			String scheduleHTML = "";
			Calendar calendar = Calendar.getInstance();
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			// Minutes since midnight, e.g. 14:05 gives 845, the same unit as session start and
			// end.
			int minutesSinceMidnight = calendar.get(Calendar.HOUR_OF_DAY) * 60;
			minutesSinceMidnight += calendar.get(Calendar.MINUTE);
			for(int d = 1; d < 8; d++) {
				int dayTotal = 0;
				for(int a = 0; a < MyApplication.activeSchedule.days.size(); a++) {
					DayTally day = MyApplication.activeSchedule.days.get(a);
					if(d == day.weekday) {
						LinearLayout sessionList = findViewById(getResources().getIdentifier("dotw" + String.valueOf(d) + "_periods","id",getPackageName()));
						sessionList.removeAllViews();
						dayTotal = day.total;
						if(day.sessions.size() > 0) {
							for(int b = 0; b < day.sessions.size(); b++) {
								//This session's start and end times are both stored in one string for display.
								TimeSession session = day.sessions.get(b);
								String sessionTimeString = String.format("%02d",(session.start / 60)) + ":" + String.format("%02d",(session.start % 60)) + " - " + String.format("%02d",(session.end / 60)) + ":" + String.format("%02d",(session.end % 60));
								//Convert it to 12 hour format if necessary
								if(!android.text.format.DateFormat.is24HourFormat(getApplicationContext())) {
									String displayStart = "am";
									String displayEnd = "am";
									int displayHours = 0;
									if((session.start / 60) >= 12) {
										displayHours = (session.start / 60);
										if(displayHours > 12) displayHours -= 12;
										displayStart = "pm";
									} else {
										displayHours = (session.start / 60);
									}
									if(displayHours == 0) {
										displayHours = 12;
									}
									int displayEndHours = 0;
									if((session.end / 60) >= 12) {
										displayEndHours = (session.end / 60);
										if(displayEndHours > 12) displayEndHours -= 12;
										displayEnd = "pm";
									} else {
										displayEndHours = (session.end / 60);
									}
									if(displayEndHours == 0) {
										displayEndHours = 12;
									}
									sessionTimeString = String.format("%d",displayHours) + ":" + String.format("%02d",(session.start % 60)) + " " + displayStart + " - " + String.format("%d",displayEndHours) + ":" + String.format("%02d",(session.end % 60)) + " " + displayEnd;
								}
								boolean highlight = false;
								// Highlights a period only on today's weekday, with both ends
								// inclusive.
								if(dayOfWeek == day.weekday) {
									if((minutesSinceMidnight >= session.start)&&(minutesSinceMidnight <= session.end)) {
										//It's time to be working
										highlight = true;
									}
								}
								sessionList.addView(new WorkPeriodView(this,sessionTimeString, highlight,false,session));
							}
						} else {
							//This day of the week has no work assigned to it. Let's indicate that.
							TextView nothingScheduledText = (TextView)getLayoutInflater().inflate(R.layout.no_periods_defined_text, null);
							nothingScheduledText.setText(getResources().getString(R.string.no_work_scheduled));
							sessionList.addView(nothingScheduledText);
						}
						break;
					}
				}
				TextView thisDayHours = findViewById(getResources().getIdentifier("dotw" + String.valueOf(d) + "_time", "id", getPackageName()));
				thisDayHours.setText(Html.fromHtml(MyApplication.instance.formatDurationHtmlStyled(dayTotal)));
			}
			if(MyApplication.instance.updateScheduleState(true)) {
				scheduleHTML += "You should be working now.";
			} else {
				scheduleHTML += "Should be working is false.";
			}


			schedStatusText.setText(Html.fromHtml(scheduleHTML));
		} else {
			//Show text informing the user that they have no schedule right now.
			dayOfWeekGroup.setVisibility(View.GONE);
			schedStatusText.setVisibility(View.VISIBLE);
			enableScheduleButton.setVisibility(View.VISIBLE);
			disableScheduleButton.setVisibility(View.GONE);
			schedStatusText.setText(Html.fromHtml(getResources().getString(R.string.no_schedule)));
		}
	}

	/**
	 * The total is 600 plus 600 per step: progress 0 gives 600, progress 24 gives 15000. Pass true
	 * to write the value into the schedule (every day in all-same mode, otherwise the open day);
	 * false only redraws the text.
	 */
	void updateDuration(boolean update) {
		int total = 600;
		total += (dayDurationSeekBar.getProgress() * 600);

		thisDayTimeText.setText(MyApplication.htmlToSpanned(MyApplication.formatDurationSpanned(total)));

		if(update) {
			if(MyApplication.scheduleAllDaysSame) {
				//Set the total for all days to what the seek bar just told us it should be
				for(DayTally day : MyApplication.editedSchedule.days) {
					day.total = total;
				}
			} else {
				// When findDay gives null for scheduleDay, nothing is stored.
				DayTally day = MyApplication.editedSchedule.findDay(MyApplication.scheduleDay);
				if(day != null) day.total = total;
			}
		}
	}

	/**
	 * Progress sets the allowance: 0 gives 30, 1 gives 15, 2 gives 10, 3 and 4 give 5. The second
	 * figure is half plus one: 30 gives 16, 15 gives 8, 10 gives 6, 5 gives 3. Progress above 1
	 * also shows the notice.
	 */
	void updateStrictness() {
		int allowance = 30;
		int togleProgress = strictnessSeekBar.getProgress();
		if(togleProgress == 1) {
			allowance = 15;
		}
		if(togleProgress == 2) {
			allowance = 10;
		}
		if(togleProgress == 3) {
			allowance = 5;
		}
		if(togleProgress == 4) {
			allowance = 5;
		}

		String allowanceString = String.valueOf(allowance) + " " + MyApplication.minutesPlural;
		String remindAfterString = String.valueOf((allowance / 2) + 1) + " " + MyApplication.minutesPlural;
		int remindAfter = ((allowance / 2) + 1);
		if(remindAfter == 1) {
			remindAfterString = MyApplication.minuteSingular;
		}
		strictnessSettingText.setText(Html.fromHtml(String.format(getResources().getString(R.string.strictness_setting),allowanceString,remindAfterString)));
		if(togleProgress > 1) {
			strictnessNoticeText.setVisibility(View.VISIBLE);
		} else {
			strictnessNoticeText.setVisibility(View.GONE);
		}
		//Save the strictness to the edited schedule
		if(MyApplication.editedSchedule != null) {
			MyApplication.editedSchedule.allowance = allowance;
		}
	}

}
