/*
 * Drives the app through its countdown, achievements service and screens under Robolectric, and
 * checks which achievements and work ranks result. Each work session starts a real countdown,
 * back-dates its start, idles the main looper through its length, completes it, and then runs
 * every AchievementsService the completion started until that service stops itself. Rank checks go
 * through the seven-day average and the pending rank notice. Screen checks open activities through
 * controllers that are recorded in a list, and tearDown closes them. tearDown also restores the
 * time zone, the test purchase and the static pro flag, because all three are global state that
 * would otherwise carry into the next test.
 */
package com.obneza.pomochallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Achievements and work ranks, earned through the program's own recording of work sessions. */
@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {

    /**
     * The shared application singleton, whose prefs, countdown and database every test and helper
     * uses.
     */
    private final MyApplication app = MyApplication.instance;
    /**
     * Every controller opened by a test, kept so that tearDown can pause, stop and destroy each
     * one.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Captured before any test changes it, so that tearDown can undo localTimeNow.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy(); // stops the home screen's ticker
        // TimeZone.setDefault, the test purchase and MyApplication.proUnlocked are all static, so
        // they are reset here rather than left to the next test.
        TimeZone.setDefault(zone);
        BillingClient.setTestPurchase(null);
        MyApplication.proUnlocked = false;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void tenFinishedSessionsEarnTheirAchievementAndTheListingShowsIt() throws Exception {
        // Nine finished sessions must not yet earn achievement 20, and the tenth must. This shows
        // the threshold is exactly ten.
        for (int i = 0; i < 9; i++) work(0);
        assertFalse(earned().contains(20));
        work(0);
        assertTrue(earned().contains(20));

        ListView list = openAchievements(openHome());
        View row = row(list, 20);
        assertEquals("Getting started", text(row, R.id.achievementName));
        // Every session here is dated today, so the earned row must end with today's date in the
        // app's own day format.
        String date = app.localizedDayKeyFormat.format(new Date());
        assertTrue(text(row, R.id.achievementDescriptionPast),
                text(row, R.id.achievementDescriptionPast).endsWith(app.getString(R.string.achieved_on) + " " + date));
        assertEquals(R.drawable.ic_achievement_earned, icon(row));
        assertEquals(R.drawable.arrow_down, icon(row, R.id.expanderIcon));
        row.findViewById(R.id.achievementRow).performClick(); // tap to expand
        assertEquals(View.VISIBLE, row.findViewById(R.id.achievementDescriptionPastHolder).getVisibility());
        assertEquals(R.drawable.arrow_up, icon(row, R.id.expanderIcon));

        // A free achievement that has not been earned shows the "unknown" texts and icon, not the
        // "locked" ones.
        View locked = row(list, 5); // not earned, free
        assertEquals(app.getString(R.string.unknown_achievement), text(locked, R.id.achievementName));
        assertEquals(app.getString(R.string.you_havent_earned_this_achievement_yet),
                text(locked, R.id.achievementDescriptionPast));
        assertEquals(R.drawable.ic_achievement_none, icon(locked));
    }

    @Test
    public void freeUserSeesProAchievementsLockedWithTheirNotice() throws Exception {
        ListView list = openAchievements(openHome());
        Activity screen = (Activity) list.getContext();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Achievement a = (Achievement) list.getAdapter().getItem(i);
            // Only pro achievements are checked, whatever their earned state. The pro flag is
            // looked up by id from the app, not read from the adapter item.
            if (!app.getAchievementById(a.get_id()).is_pro()) continue;
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(app.getString(R.string.locked_achievement), text(row, R.id.achievementName));
            assertEquals(app.getString(R.string.achievement_available_in_pro_version),
                    text(row, R.id.achievementDescriptionPast));
            assertEquals(R.drawable.ic_achievement_locked, icon(row));
        }
        View notice = screen.findViewById(R.id.groupAchievementsNotice);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals(app.getString(R.string.even_more_achievements_pro),
                ((TextView) screen.findViewById(R.id.tvAchievementsNotice)).getText().toString());
        // The notice opens the pro screen. Robolectric records the started activity instead of
        // launching it.
        notice.performClick();
        assertEquals(ProModeActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLongSittingEarnsItsAchievementAndTheHomeScreenAnnouncesIt() throws Exception {
        // With the session length set to 60, two finished sessions on the same day make the two
        // hours that award achievement 3.
        app.putIntPref("settings_pomodoro_duration", 60, true);
        work(0);
        assertFalse(earned().contains(3));
        work(0); // two hours in one sitting (one day)
        assertTrue(earned().contains(3));
        assertFalse(earned().contains(4));
        // Rank stays 0, so the home ticker shows the achievement slider and not a rank notice.
        assertEquals(0, app.getCurrentRank()); // 2 / 7 a day: no rank slider first

        Activity home = openHome();
        assertEquals("1", text(home, R.id.tvNumAchievements));
        View slider = waitForSlider(home, R.id.achievement_slider);
        assertEquals("Deep focus", text(slider, R.id.tvAchievementTitle));
    }

    @Test
    public void aWeekOfWorkRaisesTheRankAndThePromotionShowsOnce() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(c);
        String[] names = app.getResources().getStringArray(R.array.rank_names);
        assertEquals(names[0].toUpperCase(), text(c.get(), R.id.tvRank));
        // The home screen is kept alive but stopped while the sessions are recorded, so that
        // resuming it is what must pick up the new rank.
        c.pause().stop(); // off to the timer for a week
        // Two sessions on each of the days 6 back to 0 give 14 sessions spread over the seven
        // days.
        for (int day = 6; day >= 0; day--) {
            work(day);
            work(day);
        }
        // 14 sessions in 7 days: 2.0 a day; rank r needs r * 0.5
        assertEquals(2.0f, app.getSevenDayAverage(), 0.001f);
        assertEquals(4, app.getCurrentRank());
        c.restart().resume(); // back home
        ShadowLooper.idleMainLooper();
        assertEquals(names[4].toUpperCase(), text(c.get(), R.id.tvRank));

        View slider = waitForSlider(c.get(), R.id.notification_slider);
        assertEquals(names[4].toUpperCase(), text(slider, R.id.tvNewRankText));
        // Tapping the promotion slider marks the notice as seen. A second home screen then must
        // leave the notification slider empty, which proves the promotion shows only once.
        slider.performClick();
        assertEquals("none", app.getPendingRankNotice());

        Activity again = openHome();
        Thread.sleep(700); // the ticker's slider checks
        ShadowLooper.idleMainLooper();
        assertEquals(0, ((ViewGroup) again.findViewById(R.id.notification_slider)).getChildCount());
        assertEquals(names[4].toUpperCase(), text(again, R.id.tvRank));
    }

    @Test
    public void theRanksListingMarksTheCurrentRank() throws Exception {
        // 4 sessions over 7 days reach the 0.5 needed for rank 1, and nothing higher.
        for (int i = 0; i < 4; i++) work(0); // 4 / 7 = 0.57 a day: rank 1
        Activity home = openHome();
        home.findViewById(R.id.homebutton_rank).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        Activity ranks = open(RanksListing.class, intent);
        ListView list = ranks.findViewById(R.id.lvRanksListing);
        String[] names = app.getResources().getStringArray(R.array.rank_names);
        int n = names.length;
        assertEquals(n, list.getAdapter().getCount());
        for (int pos = 0; pos < n; pos++) { // highest rank first
            RankRow r = (RankRow) list.getAdapter().getItem(pos);
            // The adapter lists the highest rank first, so position pos holds rank n - 1 - pos.
            int rank = n - 1 - pos;
            boolean locked = rank > MyApplication.FREE_RANK_CAP; // a new install: the restricted free tier
            // The expected states are: 4 above the free cap, 3 for ranks above the current one, 1
            // for rank 1, and 0 for rank 0. State 2 does not occur on a fresh install.
            assertEquals(locked ? 4 : rank > 1 ? 3 : rank == 1 ? 1 : 0, r.status);
            assertEquals(locked ? app.getString(R.string.locked_rank)
                    : rank > 1 ? app.getString(R.string.unknown_rank) : names[rank], r.name);
        }
        // Position n - 2 is rank 1, the current rank, which is drawn in capitals at full opacity.
        View current = list.getAdapter().getView(n - 2, null, list);
        assertEquals(names[1].toUpperCase(), text(current, R.id.rankName));
        assertEquals(1f, current.findViewById(R.id.rankName).getAlpha(), 0f);
        becomePro();
        list = open(RanksListing.class, null).findViewById(R.id.lvRanksListing);
        // Once pro is active, the top rank becomes unknown (3) instead of locked (4).
        assertEquals(3, ((RankRow) list.getAdapter().getItem(0)).status);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void onlyFinishedWorkSessionsCountAndCutShortOnesEarnTheirOwn() throws Exception {
        // Each aborted countdown runs 11 minutes on the idled looper, so it crosses the one-minute
        // line and is stored. Ten of them make the 110 minutes.
        for (int i = 0; i < 10; i++) {
            app.startCountdown(0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
            app.abortCountdown(false); // 11 minutes: stored as partial
        }
        app.startCountdown(0);
        app.abortCountdown(false); // under a minute: void, not stored
        // Countdown type 2 is the break. Completing it stores no session, so the database count
        // stays at the ten partial sessions.
        app.startCountdown(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        app.completeCountdown(); // a break
        runAchievementsService();
        assertEquals(10, new PomodoroDatabase(app).getPomodoros().size());
        assertTrue(earned().contains(7));
        assertFalse(earned().contains(20));
        assertFalse(earned().contains(3)); // 110 minutes cut short are no sitting
        // Partial sessions are stored, yet they add nothing to the average and so nothing to the
        // rank.
        assertEquals(0f, app.getSevenDayAverage(), 0f);
        assertEquals(0, app.getCurrentRank());

        work(7); // a week and a day ago: outside the seven days
        assertEquals(0f, app.getSevenDayAverage(), 0f);
        // The one earned achievement is 7. The back-dated finished session adds none, and it also
        // adds nothing to the average.
        assertEquals(1, earned().size());
    }

    @Test
    public void proOnlyAchievementsAreAwardedOnlyToProUsers() throws Exception {
        app.putIntPref("settings_pomodoro_duration", 360, true);
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(MyApplication.getTodayStartSeconds() * 1000L);
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Each start is six hours after the last, counted from yesterday's midnight. With the set
        // length of 360, four sessions fill that day.
        for (int i = 0; i < 4; i++) { // 24 hours yesterday: the crunch
            work(yesterday.getTimeInMillis() / 1000L);
            yesterday.add(Calendar.HOUR_OF_DAY, 6);
        }
        assertTrue(earned().contains(4));
        assertFalse(earned().contains(29));

        becomePro();
        // A scan is started explicitly, because runAchievementsService fails if no service was
        // started.
        app.startAchievementsService(); // the next scan
        runAchievementsService();
        assertTrue(earned().contains(29));
    }

    @Test
    public void morningWorkIsTalliedOnlyInTheMorning() throws Exception {
        app.putIntPref("settings_pomodoro_duration", 240, true);
        // The zone is set before any day is computed, so "today" and 05:00 are local times in the
        // shifted zone.
        localTimeNow(19);
        Calendar day = Calendar.getInstance();
        for (int i = 1; i <= 5; i++) { // 5 x 4 hours from 05:00: 20 hours of early work
            day.setTimeInMillis(MyApplication.getTodayStartSeconds() * 1000L);
            day.add(Calendar.DAY_OF_MONTH, -i);
            day.set(Calendar.HOUR_OF_DAY, 5);
            work(day.getTimeInMillis() / 1000L);
        }
        // The sessions are stored, but achievement 27 is only granted when a scan runs in a
        // morning hour.
        assertFalse(earned().contains(27)); // 19:30 is no morning hour
        localTimeNow(7);
        app.startAchievementsService();
        runAchievementsService();
        assertTrue(earned().contains(27));
    }

    @Test
    public void theRankFollowsTheSevenDayAverage() throws Exception {
        for (int i = 0; i < 3; i++) work(0);
        assertEquals(0.4f, app.getSevenDayAverage(), 0.001f); // 3 / 7
        assertEquals(0, app.getCurrentRank());
        assertEquals("none", app.getPendingRankNotice());
        // user-initiated notice: 4 sessions for 0.5 a day, one to go
        assertTrue(app.buildPromotionText(app, true).contains("1 more work session"));
        // Adding a fourth session inside the window brings the average to 4/7, which reaches rank
        // 1 and leaves a promotion notice pending.
        work(6);
        assertEquals(1, app.getCurrentRank());
        assertEquals("promotion", app.getPendingRankNotice());
        // rank 2 needs 7 sessions: 3 to go, too far for an unasked notice
        assertEquals("", app.buildPromotionText(app, false));
        assertTrue(app.buildPromotionText(app, true).contains("3 more work sessions"));
    }

    @Test
    public void freeRanksStopAtTheCapUntilPro() throws Exception {
        for (int day = 6; day >= 0; day--) {
            // Five sessions on each of 7 days give 35 sessions. At 5.0 a day and r * 0.5 per rank,
            // that is rank 10 without the cap.
            for (int i = 0; i < 5; i++) work(day);
        }
        // 35 sessions in 7 days: 5.0 a day earns rank 10; the free tier stops at the cap
        assertEquals(MyApplication.FREE_RANK_CAP, app.getCurrentRank());
        assertEquals(app.getString(R.string.rank_notice_locked), app.buildPromotionText(app, true));
        becomePro();
        // A new session forces the rank to be recomputed without the cap. 36 / 7 is about 5.1 a
        // day, which still gives rank 10.
        work(0);
        assertEquals(10, app.getCurrentRank());
    }

    @Test
    public void voidingTheLastSessionDemotes() throws Exception {
        for (int i = 0; i < 4; i++) work(0);
        assertEquals(1, app.getCurrentRank());
        // Removing the fourth session drops the average below 0.5, so the rank falls and a
        // demotion notice is pending.
        new PomodoroDatabase(app).cancelLastPomodoro(); // 3 left: 0.43 a day
        assertEquals(0, app.getCurrentRank());
        assertEquals("demotion", app.getPendingRankNotice());
        work(0);
        assertEquals(1, app.getCurrentRank());
        new PomodoroDatabase(app).cancelLastPomodoro(); // demoted today already
        assertEquals(1, app.getCurrentRank());
    }

    // ------------------------------------------------------------------ helpers

    /** Records one work session of the set length through the countdown, started daysAgo days back at
     *  this time of day, and runs the achievements service its completion started. */
    private void work(int daysAgo) throws InterruptedException {
        // The start moves back by whole calendar days and keeps the current time of day.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -daysAgo);
        work(start.getTimeInMillis() / 1000L);
    }

    /** The same, started at the time (epoch seconds). */
    private void work(long startSeconds) throws InterruptedException {
        app.startCountdown(0);
        // The start time is overwritten after the countdown starts, so the stored session is dated
        // at startSeconds and not now.
        MyApplication.countdownState.time_started = startSeconds;
        // Idling the main looper for the countdown's length, in seconds, runs its posted ticks
        // before completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(MyApplication.countdownState.duration));
        app.completeCountdown();
        runAchievementsService();
    }

    /** Runs each started AchievementsService as Android would, waiting for its own thread to stop it. */
    private void runAchievementsService() throws InterruptedException {
        boolean ran = false;
        // All started services are drained, and any that are not AchievementsService are skipped.
        // Several queued scans each get their own run.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (!AchievementsService.class.getName().equals(i.getComponent().getClassName())) continue;
            ServiceController<AchievementsService> c =
                    Robolectric.buildService(AchievementsService.class, i).create().startCommand(0, 1);
            // The service finishes on its own thread. The loop polls every 10 ms for up to about
            // 10 seconds until it calls stopSelf, and only then is it destroyed.
            for (int t = 0; t < 1000 && !shadowOf(c.get()).isStoppedBySelf(); t++) Thread.sleep(10);
            assertTrue("service stopped itself", shadowOf(c.get()).isStoppedBySelf());
            c.destroy();
            ran = true;
        }
        // This fails when nothing started the service. Every caller must first complete a
        // countdown or call startAchievementsService.
        assertTrue("achievements service started", ran);
    }

    /** Sets the local time zone (a whole number of quarter hours) so that it is now about hour:30. */
    private static void localTimeNow(int hour) {
        // utc is the number of milliseconds since midnight UTC today.
        long day = 86400000L, quarter = 900000L, utc = System.currentTimeMillis() % day;
        // The target local time minus utc is folded into [-12h, 12h). Java's % keeps the sign, so
        // day is added before day / 2. For example, with hour 7 at 12:00 UTC: 27000000 - 43200000
        // = -16200000 - 0 → -4.5 h. The computation is ((-16200000 % 86400000) + 86400000 +
        // 43200000) % 86400000 - 43200000, which gives -16200000, i.e. -4.5 h.
        long offset = ((hour * 3600000L + 1800000L - utc) % day + day + day / 2) % day - day / 2;
        // Rounding to whole quarter hours leaves local time within 7.5 minutes of hour:30.
        TimeZone.setDefault(new SimpleTimeZone((int) (Math.round(offset / (double) quarter) * quarter), "test"));
    }

    private void becomePro() {
        // The fake store reports the pro product as purchased. initBilling then reads it the way
        // it would at startup, and the test checks that the static flag was set.
        BillingClient.setTestPurchase(new Purchase("pro_mode", Purchase.PurchaseState.PURCHASED));
        app.initBilling(); // as at start: the store reports the purchase
        assertTrue(MyApplication.proUnlocked);
    }

    private ArrayList<Integer> earned() {
        return new PomodoroDatabase(app).getAchievementIds();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume. Idling the main looper then
        // runs whatever those steps posted.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    private Activity openHome() {
        return open(MainActivity.class, null);
    }

    /** Taps the home screen's Achievements button and waits for the listing to load. */
    private ListView openAchievements(Activity home) throws InterruptedException {
        // The tap only records the intent. The listing is then built from that intent by hand.
        home.findViewById(R.id.homebutton_achievements).performClick();
        Activity listing = open(AchievementsListing.class, shadowOf(home).getNextStartedActivity());
        ListView list = listing.findViewById(R.id.lvAchievementsListing);
        // The adapter is still null while the listing loads, so the loop polls every 10 ms for up
        // to about 5 seconds, idling the looper so that posted work runs.
        for (int t = 0; t < 500 && list.getAdapter() == null; t++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(list.getAdapter());
        assertEquals(View.GONE, listing.findViewById(R.id.achievements_please_wait).getVisibility());
        // The listing holds every achievement, earned or not.
        assertEquals(app.getAchievements().size(), list.getAdapter().getCount());
        return list;
    }

    private static View row(ListView list, int id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Achievement) list.getAdapter().getItem(i)).get_id() == id) {
                // A null convertView makes the adapter build a fresh row, so state from one check
                // never carries into another.
                return list.getAdapter().getView(i, null, list);
            }
        }
        // This fails loudly when the id is not in the adapter at all.
        throw new AssertionError("no row for achievement " + id);
    }

    /** Waits for the home screen's ticker to show a slider in the container. */
    private static View waitForSlider(Activity home, int container) throws InterruptedException {
        ViewGroup slider = home.findViewById(container);
        // The ticker adds the slider from its own timing. The loop polls for up to about 5
        // seconds, idling the looper each time, and returns once the container has a child.
        for (int t = 0; t < 500 && slider.getChildCount() == 0; t++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, slider.getVisibility());
        return slider;
    }

    private static int icon(View row) {
        return icon(row, R.id.achievementIcon);
    }

    private static int icon(View row, int id) {
        // Robolectric records which resource the drawable was created from, so the result can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
