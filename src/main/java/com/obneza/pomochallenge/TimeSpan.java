package com.obneza.pomochallenge;

public class TimeSpan implements Comparable<TimeSpan> {

    long start = 0;
    long end = 0;

    TimeSpan(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Sorts later starts first. The end plays no part in the order.
     */
    @Override
    public int compareTo(TimeSpan o) {
        if (this.start > o.start)
            return -1;
        else if (this.start < o.start)
            return 1;
        else
            return 0;
    }
}
