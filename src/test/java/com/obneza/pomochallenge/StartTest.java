/*
 * Launches MainActivity through the full Robolectric lifecycle on a fresh install, lets queued
 * main-thread work finish, then reads the home screen's rank, project count and limit,
 * achievements, timer text and two button visibilities. It prints these values and checks them
 * against a first run: the lowest rank, no projects out of three, no achievements, a timer with
 * text, the pro-mode button shown and the schedule button hidden.
 */
package com.obneza.pomochallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app from its manifest and reads the home screen, as a user would see it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void homeScreenShowsItsContent() {
        // setup() takes the activity through create, start, resume and visible, so its layout is
        // attached as on a device.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        // Runs tasks the startup posted, so views that are filled in later already hold their
        // final text.
        ShadowLooper.idleMainLooper();

        String rank = text(home, R.id.tvRank);
        String projects = text(home, R.id.tvNumProjects);
        String achievements = text(home, R.id.tvNumAchievements) + text(home, R.id.tvTotalAchievements);
        String timer = text(home, R.id.aux_timer_text);
        boolean pro = home.findViewById(R.id.homebutton_promode).getVisibility() == View.VISIBLE;
        boolean schedule = home.findViewById(R.id.homebutton_schedule).getVisibility() == View.VISIBLE;
        System.out.println("Home screen: rank=" + rank + " | projects=" + projects + text(home, R.id.tvProjectLimit)
                + " | achievements=" + achievements + " | timer=" + timer + " | pro button=" + pro
                + " | schedule button=" + schedule);

        // A fresh install is expected at the lowest rank, the first entry of rank_names, shown in
        // upper case.
        assertEquals(home.getResources().getStringArray(R.array.rank_names)[0].toUpperCase(), rank);
        assertEquals("0", projects);
        assertEquals("/3", text(home, R.id.tvProjectLimit)); // a new install: the restricted free tier
        assertTrue(achievements, achievements.startsWith("0"));
        assertNotEquals("", timer);
        assertTrue(pro);
        assertTrue(!schedule);
        controller.pause().stop().destroy();
    }

    /**
     * Fails with a ClassCastException if the id is not a TextView.
     */
    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
