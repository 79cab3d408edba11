package com.obneza.pomochallenge;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.UUID;

public class CurrentCountdownState {

    // In sec
    int duration;

    // Session type, -1 when none
    public int type;

    // Start time of current session
    long time_started;

    // Start time (elapsedRealTime/1000)
    long time_started_elapsed_realtime;

    // Unique ID of this session
    String ID;

    // Work units of this session
    ArrayList<WorkUnit> workUnits;

    // Active conditions
    ArrayList<Integer> activeConditions;

    // Constructor: create UUID
    public CurrentCountdownState() {
        // -1 marks every numeric field as unset. getTimeLeft returns -1 while type is -1.
        this.duration = -1;
        this.type = -1;
        this.time_started = -1;
        this.time_started_elapsed_realtime = -1;
        this.ID = "";

        this.workUnits = new ArrayList<>();
        this.activeConditions = new ArrayList<>();

        // Now create and get the new ID
        this.ID = UUID.randomUUID().toString();
    }

    public long getTimeLeft()
    {
        if (this.type == -1)
            return -1;

        // Duration minus the seconds elapsed on the elapsed-realtime clock, which ignores
        // wall-clock changes. This turns negative once the time runs out.
        return this.duration - ( (long) Math.ceil( SystemClock.elapsedRealtime()/1000 ) - this.time_started_elapsed_realtime );
    }

    public String getTimeLeftString()
    {
        int seconds = (int)this.getTimeLeft();

        // extra dots for debug
        String extraDots = ":";

        if ( MyApplication.debugMode ) {
            for ( int condition : this.activeConditions )
                if ( condition >= 200 && condition % 2 != 0 ) {
                    extraDots += ":";
                    break;
                }
        }

        // Each part is clamped at zero, so 125 s shows "02:05" and negative times show "00:00". An
        // odd active condition of 200 or more adds a colon in debug mode.
        return String.format("%02d", Math.max(0, (seconds / 60))) + extraDots + String.format("%02d", Math.max(0, (seconds % 60)));
    }
}
