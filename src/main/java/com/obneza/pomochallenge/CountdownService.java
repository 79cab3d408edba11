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

                // No running countdown (type -1) ends the loop without reposting.
                if (MyApplication.countdownState.type == Pomodoro.TYPE_NONE) {
                    stopCountdownService();
                } else {
                    if (MyApplication.countdownState.getTimeLeft() <= 0) {
                        //countdown finished
                        onCountdownFinished();
                    } else {
                        //still counting down
                        MyApplication.instance.updateCountdownNotification(false);
                    }
                    // Reposts every second while a countdown runs, also after completeCountdown:
                    // the next tick finds the next countdown (continuous mode) or none and stops.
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
        handler.removeCallbacks(tickRunnable);
        super.onDestroy();
    }

    void stopCountdownService() {
        stopForeground(true);
        stopSelf();
        // Drops any pending tick so the loop cannot run again.
        handler.removeCallbacks(tickRunnable);
        if (MyApplication.debugMode) {
            Log.d("pc_service", "Stopping service because no countdown is running.");
        }
    }

    void onCountdownFinished() {
        MyApplication.instance.completeCountdown();
    }

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (MyApplication.debugMode) {
            Log.d("pc_service", "Start command...");
        }
        // The first tick is posted after 100 ms, and only for a running countdown with time left;
        // a tick already pending is dropped, so one loop runs.
        if (MyApplication.countdownState.type != Pomodoro.TYPE_NONE && MyApplication.countdownState.getTimeLeft() > 0) {
            handler.removeCallbacks(tickRunnable);
            handler.postDelayed(tickRunnable, 100);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
