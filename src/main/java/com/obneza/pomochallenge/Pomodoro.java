/*
 * Records one timed session: its type (work unit, long or short break), start time, duration,
 * result code, flags, a date-time string, a misc string and a minute-of-day value. After
 * construction only datetime, flags, minute of day, misc and result code can change, each through
 * its setter.
 */
package com.obneza.pomochallenge;

public class Pomodoro {
    static final int RESULT_COMPLETED = 1;
    static final int RESULT_ABORTED = 2;
    static final int RESULT_VOIDED = 3;
    static final int RESULT_PARTIAL = 4;

    public static final int CONDITION_OVERTIME_ENABLED = 101;
    public static final int CONDITION_CHECKED = 103;

    /**
     * TYPE_NONE is -1, so it never equals any of the three session types 0 to 2.
     */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_POMODORO = 0; // work unit
    public static final int TYPE_LONGBREAK = 1;
    public static final int TYPE_SHORTBREAK = 2;

    public static final int CUTOFF_PARTIAL = 60*10; // 10 minutes in seconds

    private int _id;
    private int resultCode;
    private int type; // pomodoro, long break, short break
    private int flags;
    private int duration;
    private int motd;
    private long timeStarted;
    private String datetime;
    private String misc;

    /**
     * The constructor stores motd as given, without the 0 to 1439 range check that setMOTD
     * applies.
     */
    public Pomodoro(int id, int type, long timeStarted, int duration, int resultCode,
                    int flags, String datetime, String misc, int motd) {
        this._id = id;
        this.type = type;
        this.timeStarted = timeStarted;
        this.duration = duration;
        this.resultCode = resultCode;
        this.flags = flags;
        this.datetime = datetime;
        this.misc = misc;
        this.motd = motd;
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
        return this.motd;
    }

    public String getMisc() {
        return misc;
    }

    public int getResultCode() {
        return resultCode;
    }

    public long getTimeStarted() {
        return timeStarted;
    }

    public int getType() {
        return type;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Accepts only minutes 0 to 1439, the minutes of one day counted from zero; a value outside
     * that range, such as 1440 or -1, is ignored and the previous value stays.
     */
    public void setMOTD(int minuteOfDay) {
        if (minuteOfDay >= 0 && minuteOfDay <= 1439) {
            this.motd = minuteOfDay;
        }
    }

    public void setMisc(String misc) {
        this.misc = misc;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}
