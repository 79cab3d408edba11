/*
 * Holds one entry of the ranks listing, so each row carries the value and label it shows and the
 * state that chooses its look.
 */
package com.obneza.pomochallenge;

/**
 * One row of the ranks listing: the rank's value, its label and its state
 * (0 below the current rank, 1 current, 2 reached before, 3 unknown, 4 locked).
 */
class RankRow {
    String value;
    String name;
    int status;

    RankRow(String value, String name, int status) {
        this.value = value;
        this.name = name;
        this.status = status;
    }
}
