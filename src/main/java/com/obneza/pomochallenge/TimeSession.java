/*
 * Holds one session's start and end, both zero by default.
 */
package com.obneza.pomochallenge;

public class TimeSession {
    public int start = 0;
    public int end = 0;
}
