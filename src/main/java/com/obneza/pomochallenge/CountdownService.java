package com.obneza.pomochallenge;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class CountdownService extends Service {

    private Handler handler;
    private Runnable tickRunnable;

    public CountdownService() {
        super();
        // Handler() binds to the constructing thread's Looper, which for a Service is the main
        // thread, so ticks run there.
        handler = new Handler();
        tickRunnable = new Runnable() {
            @Override
            public void run() {

                // A missing or invalid state ends the loop without reposting.
                if (MyApplication.currentCountdownState == null || MyApplication.currentCountdownState.stateId == -1) {
                    stopCountdownService();
                } else {
                    if (MyApplication.currentCountdownState.timeLeft() <= 0) {
                        //countdown finished
                        onCountdownFinished();
                    } else {
                        if (!MyApplication.paused) {
                            //still counting down
                            MyApplication.controller.updateNotification(false);
                        }
                    }
                    // Reposts every second while the state is valid, including while paused and
                    // after finishCountdown.
                    handler.postDelayed(this, 1000);
                }
            }
        };
    }
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        Log.d("pc_service", "Service destroyed...");
        super.onDestroy();
    }

    void stopCountdownService() {
        stopForeground(true);
        stopSelf();
        // Drops any pending tick so the loop cannot run again.
        handler.removeCallbacks(tickRunnable);
        if (MyApplication.debugMode) {
            Log.d("pc_service", "Stopping service because currentCountdownState is invalid.");
        }
    }

    void onCountdownFinished() {
        MyApplication.controller.finishCountdown();
    }

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (MyApplication.debugMode) {
            Log.d("pc_service", "Start command...");
        }
        // The first tick is posted after 100 ms, and only for a valid state with time left.
        if (MyApplication.currentCountdownState != null && MyApplication.currentCountdownState.stateId != -1 && MyApplication.currentCountdownState.timeLeft() > 0) {
            handler.postDelayed(tickRunnable, 100);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
