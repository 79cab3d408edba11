package com.obneza.pomochallenge;

import java.util.ArrayList;

/**
 * weekday (a Calendar.DAY_OF_WEEK value) is the value TallyHistory.findDay matches against.
 */
public class DayTally {

    public int weekday = 0;
    public int total = 0;
    public ArrayList<TimeSession> sessions = new ArrayList<>();

}
