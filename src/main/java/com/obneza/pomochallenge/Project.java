/*
 * Holds one project: its name, start time, duration, status, parent project ID, last-activity time
 * and its own work-unit and break lengths. getProject looks a project up by ID in the shared list
 * MyApplication.instance.projects, and resolveName puts a localized placeholder in place of a
 * blank name.
 */
package com.obneza.pomochallenge;

public class Project {
    private int _id;
    private String name;
    private long timeStarted; // time it was started
    private int duration;
    private int status; // ongoing, completed or suspended
    private int parentID;
    private long lastActivity;
    private int workUnitLength; // project-specific pomodoro length and break lengths
    private int longBreakLength; // project-specific pomodoro length and break lengths
    private int shortBreakLength; //project-specific pomodoro length and break lengths

    public static final int STATUS_ONGOING = 0;
    public static final int STATUS_COMPLETE = 1;
    public static final int STATUS_SUSPENDED = 2;

    /**
     * A sentinel status outside the three real values 0 to 2, so it never matches STATUS_ONGOING,
     * STATUS_COMPLETE or STATUS_SUSPENDED.
     */
    public static final int STATUS_DUMMY_ADD_NEW = -12345;

    /**
     * id is an Integer unboxed into the int field, so passing null throws NullPointerException.
     * timeAdded and lastUsed fill timeStarted and lastActivity.
     */
    public Project(Integer id, String name, long timeAdded, int duration, int status, int parentID, long lastUsed, int workUnitLength, int longBreakLength, int shortBreakLength) {
        this._id = id;
        this.name = name;
        this.timeStarted = timeAdded;
        this.duration = duration;
        this.status = status;
        this.parentID = parentID;
        this.lastActivity = lastUsed;
        this.workUnitLength = workUnitLength;
        this.longBreakLength = longBreakLength;
        this.shortBreakLength = shortBreakLength;
    }

    /**
     * Scans the shared list in order and returns the first project with a matching ID. It returns
     * null both when the list has not been set and when no project has that ID, so callers must
     * check for null.
     */
    public static Project getProject(int id) {
        if (MyApplication.instance.projects == null) return null;
        else {
            for (int i=0; i<MyApplication.instance.projects.size(); i++) {
                if (MyApplication.instance.projects.get(i).getID() == id) return MyApplication.instance.projects.get(i);
            }
            return null; // not found
        }
    }

    public int getDuration() {
        return duration;
    }

    public int getID() {
        return _id;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public int getLongBreakLength() {
        return longBreakLength;
    }

    public String getName() {
        return name;
    }

    public int getParentID() {
        return parentID;
    }

    public int getShortBreakLength() {
        return shortBreakLength;
    }

    public int getStatus() {
        return status;
    }

    public long getTimeStarted() {
        return timeStarted;
    }

    public int getWorkUnitLength() {
        return workUnitLength;
    }

    public String resolveName() {
        // An empty name or one made only of whitespace counts as blank. name must be non-null,
        // because trim is called on it.
        if (name.trim().isEmpty()) return MyApplication.instance.getResources().getString(R.string.untitled_project);
        else return name;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    public void setLongBreakLength(int longBreakLength) {
        this.longBreakLength = longBreakLength;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParentID(int parentID) {
        this.parentID = parentID;
    }

    public void setShortBreakLength(int shortBreakLength) {
        this.shortBreakLength = shortBreakLength;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setWorkUnitLength(int workUnitLength) {
        this.workUnitLength = workUnitLength;
    }
}
