/*
 * Sends debug text to logcat and an in-memory log only in debug mode or debug builds, and reports
 * whether a user without pro has more projects than allowed.
 */
package com.obneza.pomochallenge;

import android.util.Log;

public class DebugLog {

    static void log(String text) {
        logTagged("pc_", text);
    }

    static void logTagged(String tag, String text) {
        if (MyApplication.debugMode || MyApplication.debugBuild) {
            MyApplication.debugLog += "\n" + text;
            Log.d(tag, text);
        }
    }

    static boolean isOverLimit() {

        if (MyApplication.proUnlocked)
            return false;

        return (MyApplication.instance.projects.size() > MyApplication.projectLimit);
    }

}
