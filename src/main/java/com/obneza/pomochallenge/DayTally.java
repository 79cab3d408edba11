package com.obneza.pomochallenge;

import java.util.ArrayList;

/**
 * dayKey is the value TallyHistory.findDay matches against.
 */
public class DayTally {

    public int dayKey = 0;
    public int total = 0;
    public ArrayList<TimeSession> sessions = new ArrayList<>();

}
