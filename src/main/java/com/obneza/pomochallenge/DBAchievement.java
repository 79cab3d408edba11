/*
 * Bundles one achievement record: its ID, when it was earned, and a notified flag kept as an int
 * rather than a boolean, with getters and no setters.
 */
package com.obneza.pomochallenge;

public class DBAchievement {

    int _achievementID;
    long _timeEarned;
    int _isNotified;

    public DBAchievement(int achievementId, long timeEarned, int notified) {
        this._achievementID = achievementId;
        this._timeEarned = timeEarned;
        this._isNotified = notified;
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
