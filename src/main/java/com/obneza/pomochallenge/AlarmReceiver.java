package com.obneza.pomochallenge;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class AlarmReceiver extends WakefulBroadcastReceiver {
    /***
     * Handles the action passed with an alarm intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without "perform_action" default to 0, which matches no branch below, so they do
        // nothing.
        int performAction = intent.getIntExtra("perform_action", 0);
        if (MyApplication.debugMode) {
            Log.d("pc_notification", "Received intent! performAction: " + String.valueOf(performAction));
        }

        // Action 1 completes the countdown only while its completion is not already under way.
        if (performAction == 1 && !MyApplication.countdownCompleting) {
            MyApplication.instance.completeCountdown();
        }
        // Action 2 is the periodic update. It is ignored when no countdown runs (type -1).
        if (performAction == 2 && MyApplication.countdownState.type != Pomodoro.TYPE_NONE) {
            if (MyApplication.debugMode) {
                Log.d("pc_alarm", "Time left: " + String.valueOf(MyApplication.countdownState.getTimeLeft()));
            }
            if (MyApplication.countdownState.getTimeLeft() <= 0) {
                MyApplication.instance.completeCountdown();
            } else {
                MyApplication.instance.updateCountdownNotification(false);
                // Each update schedules the next one, keeping the chain going until time runs out.
                MyApplication.instance.scheduleCountdownAlarms();
            }
        }
        // Action 5: the countdown is almost complete.
        if (performAction == 5) {
            MyApplication.instance.notifyAlmostComplete();
        }
        // Action 6: check the work schedule, remind if due and check again later.
        if (performAction == 6) {
            MyApplication.instance.updateScheduleState(true);
        }
    }
}
