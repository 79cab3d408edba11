package com.obneza.pomochallenge;

public class DBAchievement {

    int _achievementID;
    long _timeEarned;
    int _isNotified;

    public DBAchievement(int _id, long _date, int _is) {
        this._achievementID = _id;
        this._timeEarned = _date;
        this._isNotified = _is;
    }

    public int getId() {
        return _achievementID;
    }

    public long getTimeEarned() {
        return _timeEarned;
    }

    public int isNotified() {
        return _isNotified;
    }

}
