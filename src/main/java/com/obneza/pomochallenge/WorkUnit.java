/*
 * Holds one recorded work session: id, start time, duration, project, flags, a datetime string,
 * misc text and minute of day. compareTo orders units by start time, so sorting a list of them
 * puts the earliest first. The setters store values unchecked, except setMOTD, which ignores
 * values outside one day's minutes. getRoundedDuration snaps durations that sit just off a whole
 * minute.
 */
package com.obneza.pomochallenge;

public class WorkUnit implements Comparable<WorkUnit>{

    /**
     * Boxed, while getId returns int, so getId on a unit built with a null id throws.
     */
    private Integer _id;
    private long timeStarted;
    private int duration;
    private int flags;
    private String datetime;
    private String misc;
    private int motd;
    private int projectID;

    public WorkUnit (Integer id, long timeStarted, int duration, int projectID,
                     int flags, String datetime, String misc, int motd) {
        this._id = id;
        this.timeStarted = timeStarted;
        this.duration = duration;
        this.flags = flags;
        this.datetime = datetime;
        this.misc = misc;
        this.motd = motd;
        this.projectID = projectID;

    }

    @Override
    public int compareTo(WorkUnit compareObject){
        // Ascending by start time; equal start times count as equal whatever the other fields
        // hold.
        if (this.getTimeStarted() > compareObject.getTimeStarted()) {
            return 1;
        } else if (this.getTimeStarted() < compareObject.getTimeStarted()) {
                return -1;
        } else {
                return 0;
        }
    }


    public String getDatetime() {
        return datetime;
    }

    public int getDuration() {
        return duration;
    }

    public int getFlags() {
        return flags;
    }

    public int getId() {
        return _id;
    }

    public int getMOTD() {
        return motd;
    }

    public String getMisc() {
        return misc;
    }

    public int getProjectID() {
        return projectID;
    }

    // Rounds to the whole minute if the duration is within a couple of seconds of it.
    public int getRoundedDuration () {
        int roundedDuration = getDuration();
        int leftover = getDuration() % 60;
        // Remainders 58 or 59 round up and a remainder of 1 rounds down. 179 becomes 180, 121
        // becomes 120, and 122 or 150 are left unchanged.
        if (leftover > 57) {
            roundedDuration = (getDuration() / 60 + 1) * 60;
        } else if (leftover > 0 && leftover < 2 ) {
            roundedDuration = (getDuration() / 60) * 60;
        }
        return roundedDuration;
    }
    public long getTimeStarted() {
        return timeStarted;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    // Minute of the day, 0..1439
    public void setMOTD(int motd) {
        // Values outside 0 to 1439 are ignored and the old value kept. The constructor stores motd
        // without this check.
        if (motd >= 0 && motd <= 1439 ) {
            this.motd = motd;
        }

    }

    public void setMisc(String misc) {
        this.misc = misc;
    }

    public void setProjectID(int projectID) {
        this.projectID = projectID;
    }
}
