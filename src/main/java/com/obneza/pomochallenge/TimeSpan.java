package com.obneza.pomochallenge;

public class TimeSpan implements Comparable<TimeSpan> {

    long timestamp = 0;
    long duration = 0;

    TimeSpan(long timestamp, long end) {
        this.timestamp = timestamp;
        this.duration = end;
    }

    /**
     * Sorts later timestamps first. Duration plays no part in the order.
     */
    @Override
    public int compareTo(TimeSpan o) {
        if (this.timestamp > o.timestamp)
            return -1;
        else if (this.timestamp < o.timestamp)
            return 1;
        else
            return 0;
    }
}
