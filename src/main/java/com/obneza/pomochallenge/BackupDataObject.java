/*
 * Plain data holder pairing a creation time, a version and rank fields with lists of pomodoros,
 * work units, projects, notes and achievements.
 */
package com.obneza.pomochallenge;

import java.util.ArrayList;

class BackupDataObject {
    long creationTime;
    int version;

    int rank;
    int highestRank;
    long lastDemotion;

    // POJOs
    ArrayList<Pomodoro> pomodoros;
    ArrayList<WorkUnit> workUnits;
    ArrayList<Project> projects;
    ArrayList<Note> notes;
    ArrayList<DBAchievement> achievements;
}
