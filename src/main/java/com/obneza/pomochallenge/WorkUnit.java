package com.obneza.pomochallenge;

public class WorkUnit implements Comparable<WorkUnit>{

    private Integer _id;
    private long _t;
    private int _d;
    private int _f;
    private String _dt;
    private String _msc;
    private int _m;
    private int _p;

    /**
     * motd is stored unchecked here, unlike in setMOTD.
     */
    public WorkUnit (Integer id, long timeStarted, int duration, int projectID,
                     int flags, String datetime, String misc, int motd) {
        this._id = id;
        this._t = timeStarted;
        this._d = duration;
        this._f = flags;
        this._dt = datetime;
        this._msc = misc;
        this._m = motd;
        this._p = projectID;

    }

    /**
     * Orders by start time, earliest first.
     */
    @Override
    public int compareTo(WorkUnit compareObject){
        if (this.getTimeStarted() > compareObject.getTimeStarted()) {
            return 1;
        } else if (this.getTimeStarted() < compareObject.getTimeStarted()) {
                return -1;
        } else {
                return 0;
        }
    }


    public String getDatetime() {
        return _dt;
    }

    public int getDuration() {
        return _d;
    }

    public int getFlags() {
        return _f;
    }

    public int getId() {
        return _id;
    }

    public int getMOTD() {
        return _m;
    }

    public String getMisc() {
        return _msc;
    }

    public int getProjectID() {
        return _p;
    }

    // Rounds to the whole minute if the duration is within a couple of seconds of it.
    public int getRoundedDuration () {
        int roundedDuration = getDuration();
        int leftover = getDuration() % 60;
        // Only remainders 58–59 round up and only 1 rounds down. 1558 becomes 1560, 1501 becomes
        // 1500, and 1530 stays.
        if (leftover > 57) {
            roundedDuration = (getDuration() / 60 + 1) * 60;
        } else if (leftover > 0 && leftover < 2 ) {
            roundedDuration = (getDuration() / 60) * 60;
        }
        return roundedDuration;
    }
    public long getTimeStarted() {
        return _t;
    }

    public void setDatetime(String datetime) {
        this._dt = datetime;
    }

    public void setDuration(int duration) {
        this._d = duration;
    }

    public void setFlags(int flags) {
        this._f = flags;
    }

    // Minute of the day, 0..1439
    public void setMOTD(int motd) {
        if (motd >= 0 && motd <= 1439 ) {
            this._m = motd;
        }

    }

    public void setMisc(String misc) {
        this._msc = misc;
    }

    public void setProjectID(int projectID) {
        this._p = projectID;
    }
}
