/*
 * Holds days and an allowance; findDay returns the first day matching the weekday, or null.
 */
package com.obneza.pomochallenge;

import java.util.ArrayList;

public class TallyHistory {

    public ArrayList<DayTally> days = new ArrayList<>();
    public int allowance = 6;

    DayTally findDay(int weekday) {
        if (days.size() > 0)
            for (DayTally d : days)
                if (d.weekday == weekday)
                    return d;
        return null;
    }

}
