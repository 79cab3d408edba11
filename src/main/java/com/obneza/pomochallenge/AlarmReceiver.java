package com.obneza.pomochallenge;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class AlarmReceiver extends WakefulBroadcastReceiver {
    /***
     * Handles the action passed with an alarm or notification intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without "perform_action" default to 0, which matches no branch below, so they do
        // nothing.
        int performAction = intent.getIntExtra("perform_action", 0);
        if (MyApplication.debugMode) {
            Log.d("pc_notification", "Received intent! performAction: " + String.valueOf(performAction));
        }

        // Action 1 finishes the countdown only while no alarm is active.
        if (performAction == 1 && !MyApplication.isAlarmActive) {
            MyApplication.controller.finishCountdown();
        }
        if (performAction == 3 && MyApplication.controller.getPendingCount().intValue() > 0) {
            MyApplication.controller.pauseCountdown(true);
        }
        // Action 2 is the periodic update. It is ignored when there is no state, the state is
        // invalid (stateId -1), or the countdown is paused.
        if (performAction == 2 && MyApplication.currentCountdownState != null && MyApplication.currentCountdownState.stateId != -1 && !MyApplication.paused) {
            if (MyApplication.debugMode) {
                Log.d("pc_alarm", "Time left: " + String.valueOf(MyApplication.currentCountdownState.timeLeft()));
            }
            if (MyApplication.currentCountdownState.timeLeft() <= 0) {
                MyApplication.controller.finishCountdown();
            } else {
                MyApplication.controller.updateNotification(false);
                // Each update schedules the next one, keeping the chain going until time runs out.
                MyApplication.controller.scheduleNextUpdate(0);
            }
        }
        if (performAction == 4) {
            MyApplication.controller.prepareStop();
            if (MyApplication.currentCountdownState != null) {
                boolean broadcast = MyApplication.controller.stopCountdown(false);
                // Restart only when stopCountdown returned true and left the state invalid.
                if (MyApplication.currentCountdownState.stateId == -1 && broadcast) {
                    MyApplication.controller.restartCountdown();
                }
                else if (MyApplication.currentCountdownState.stateId == -1 && !broadcast) {
                }
                else if (MyApplication.currentCountdownState.stateId != -1 && broadcast) {
                }
                else if (MyApplication.currentCountdownState.stateId != -1 && !broadcast) {
                }
            }
            // prepareStop and completeStop run for every action 4, even with no state.
            MyApplication.controller.completeStop();
        }
    }
}
