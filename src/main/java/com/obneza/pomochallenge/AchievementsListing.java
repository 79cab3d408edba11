/*
 * Shows the achievement list. onCreate sets the locale, theme, status bar and a custom header, and
 * each onResume updates the pro notice and starts a background load. The task builds a display
 * copy of every achievement off the main thread, hiding the titles of unearned and locked ones.
 * Back on the main thread, it attaches the resulting adapter to the list and swaps the waiting
 * text for the content. The adapter field is the state the two threads share: written in
 * doInBackground and read in onPostExecute.
 */
package com.obneza.pomochallenge;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class AchievementsListing extends androidx.appcompat.app.AppCompatActivity {

    ListView listView;
    /**
     * Written on the worker thread and read only in onPostExecute, which AsyncTask runs after
     * doInBackground has returned.
     */
    AchievementAdapter adapter;

    /**
     * Runs on the AsyncTask worker thread and touches no views; it reads resources and the
     * database, then replaces adapter with a new one holding fresh Achievement copies, leaving the
     * application's list untouched.
     */
    private void buildAchievements()
    {
        // Get list of all achievements
        ArrayList<Achievement> achievements = ((MyApplication)getApplication()).getAchievements();
        ArrayList<Achievement> finalAchievements = new ArrayList<>();

        String title;
        String description;
        long earnedOn;
        boolean earned;

        // Earned times are looked up per achievement here; a returned value above zero is treated
        // as earned.
        PomodoroDatabase db = new PomodoroDatabase(getApplicationContext());

        // Non-pro achievements first, then pro ones
        for (int pass=0;pass<2;pass++)
        for (Achievement achievement : achievements) {
            // Pass 0 keeps only non-pro entries and pass 1 only pro ones, so a list of pro A, free
            // B, pro C is shown as B, A, C, keeping order within each group.
            if ( achievement.is_pro() == (pass==0) )
                continue;

            // Defaults for an achievement not earned yet
            title = getResources().getString(R.string.unknown_achievement);

            description = getResources().getString(R.string.you_havent_earned_this_achievement_yet);

            earnedOn = 0;
            earned = false;

            // While pro is not unlocked, pro achievements are shown as locked without any database
            // lookup, so they appear unearned even if earned before.
            if ( ! MyApplication.proUnlocked && achievement.is_pro() ) {
                title = getResources().getString(R.string.locked_achievement);
                description = getResources().getString(R.string.achievement_available_in_pro_version);
            }
            else {
                // Unearned entries keep the unknown title and generic text; earned ones reveal the
                // real title and the past-tense description.
                earnedOn = db.getAchievementTime(achievement._id);
                if ( earnedOn > 0 ) {
                    title = achievement.get_title();
                    description = achievement.get_description_past();
                    earned = true;
                }
            }

            // The shown text goes into the past-description slot, while the plain description slot
            // stays empty.
            finalAchievements.add(
                new Achievement(
                    achievement._id,
                    title,
                    "",
                    description,
                    achievement.get_icon_id(),
                    achievement.is_pro(),
                    earned,
                    earnedOn
                )
            );
        }

        // A new adapter is built on every load rather than updating the old one, so each reload
        // hands the list a fresh adapter.
        adapter = new AchievementAdapter(this, R.layout.row_achievements_listing, finalAchievements);
    }

    /**
     * Hides the waiting text and reveals the content group; called only after the adapter has been
     * attached.
     */
    private void showContent()
    {
        TextView PleaseTV = findViewById(R.id.achievements_please_wait);
        PleaseTV.setVisibility(View.GONE);

        LinearLayout linContent = findViewById(R.id.achievements_content);
        linContent.setVisibility(View.VISIBLE);
    }

    private class LoadAchievementsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on a worker thread, so it must not touch views; all view work waits for
         * onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Build list of achievements (in background)
            buildAchievements();

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // Put the achievements into the listview and go
            listView = findViewById(R.id.lvAchievementsListing);
            listView.setAdapter(adapter);

            showContent();

        }
    }

    /**
     * A new task is created each call because an AsyncTask can execute only once; since onResume
     * calls this, returning to the screen rebuilds the list.
     */
    public void startLoading() {
        LoadAchievementsTask myTask = new LoadAchievementsTask();
        myTask.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The locale is applied before super.onCreate so resources loaded during creation use the
        // override.
        if ( !MyApplication.languageOverride.isEmpty() )
            MyApplication.instance.applyLocale(MyApplication.languageOverride, this);

        super.onCreate(savedInstanceState);

        int curTheme = MyApplication.getThemeRes();
        // Set before setContentView so the layout inflates with the chosen theme.
        setTheme(curTheme);

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            // The light status bar flag needs API 23, so on API 21 and 22 the light theme also
            // takes the dark branch.
            if ( curTheme == R.style.AppLightTheme && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                // light theme
                getWindow().setStatusBarColor( androidx.core.content.ContextCompat.getColor(this, R.color.activity_bgr_light) );
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            else {
                // dark theme
                getWindow().setStatusBarColor( androidx.core.content.ContextCompat.getColor(this, R.color.headerbar_bgr) );

                // clear the light status bar flag
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                    getWindow().getDecorView().setSystemUiVisibility( getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR );
            }
        }

        setContentView(R.layout.activity_achievements);
        
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater mInflater = LayoutInflater.from(this);

        @SuppressLint("InflateParams") View mCustomView = mInflater.inflate(R.layout.header_bar, null);
        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);

        TextView activityTitle = findViewById(R.id.activityTitle);
        activityTitle.setText( getResources().getString(R.string.action_achievements) );

        SquareButton btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // hide help button
        SquareButton btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setVisibility(View.GONE);
    }

    /**
     * Done in onResume rather than onCreate so the notice and the list reflect a pro unlock made
     * on another screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // -------------------------------------- PRO -------------------------
        TextView tvNotice = findViewById(R.id.tvAchievementsNotice);
        // With pro unlocked, the text keeps its layout value, and the group is hidden just below.
        if ( ! MyApplication.proUnlocked ) {
            tvNotice.setText(getResources().getString(
                    R.string.even_more_achievements_pro));
        }

        ViewGroup proNotice = findViewById(R.id.groupAchievementsNotice);
        View blueDivider = findViewById(R.id.achievementsBlueDivider);
        if ( ! MyApplication.proUnlocked ) {
            proNotice.setVisibility(View.VISIBLE);
            blueDivider.setVisibility(View.VISIBLE);
        } else {
            proNotice.setVisibility(View.GONE);
            blueDivider.setVisibility(View.GONE);
        }
        // The listener is attached in both cases, but a hidden group receives no taps, so it acts
        // only while the notice is visible.
        proNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ProModeActivity.class);
                startActivity(intent);
            }
        });

        startLoading();
    }
}
