/*
 * Holds one note: its text, a date-time string, a type code, a last-activity timestamp and a misc
 * string. Text, date-time and last activity can change later, while type and misc are fixed at
 * construction.
 */
package com.obneza.pomochallenge;

public class Note {

    private String dateTime;
    private String noteText;
    private long lastActivity;
    private String misc;
    private int type;

    /**
     * The arguments come in a different order from the fields: type comes before lastSelected.
     */
    Note(String date, String note, int type, long lastSelected, String misc) {
        this.dateTime = date;
        this.noteText = note;
        this.lastActivity = lastSelected;
        this.misc = misc;
        this.type = type;
    }

    public String getDateTime() {
        return dateTime;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public String getMisc() {
        return misc;
    }

    public String getNoteText() {
        return noteText;
    }

    public int getType() {
        return type;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

}
