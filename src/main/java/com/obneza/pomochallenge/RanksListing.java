/*
 * Shows every work rank, highest first, each tagged with a state that compares its value to the
 * user's current and highest rank. RankAdapter draws these rows, and after layout the list scrolls
 * so the current rank sits near the top. The list and a help page share the screen. setViewMode
 * switches between them and stores the mode in MyApplication.instance.ranksSection, which
 * onBackPressed reads to close help instead of leaving the screen.
 */
package com.obneza.pomochallenge;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

// Screen: WORK RANKS
// Displays current so far earned work ranks and how they work.

public class RanksListing extends AppCompatActivity {

    /**
     * Stays null until the loop finds a value equal to the current rank. The scroll code then
     * unboxes it, so currentRank must match one of the rank_values entries.
     */
    Integer currentRankIndex = null;
    /**
     * Counts rows as they are added, starting at 1, so currentRankIndex is a 1-based row position.
     */
    Integer rowCounter = 0;
    Integer scrollTarget = 0;
    ListView ranksList;
    ScrollView helpScroll;
    SquareButton helpButton;
    SquareButton backButton;
    TextView titleView;
    RelativeLayout activityBar;
    RelativeLayout helpBar;
    /**
     * helpMode and listMode are the two values setViewMode accepts and stores in ranksSection.
     */
    int helpMode = 1;
    int listMode = 0;

    ActionBar actionBar = null;


    private void setViewMode (int m) {

        // Help shows the scroll text and its own bar in place of the list and activity bar;
        // listMode does the reverse. Any other value changes no visibility but is still stored.
        if (m == helpMode) {
            ranksList.setVisibility(View.GONE);
            helpScroll.setVisibility(View.VISIBLE);
            helpBar.setVisibility(View.VISIBLE);
            activityBar.setVisibility(View.GONE);
        }

        if (m == listMode) {
            helpScroll.setVisibility(View.GONE);
            ranksList.setVisibility(View.VISIBLE);
            helpBar.setVisibility(View.GONE);
            activityBar.setVisibility(View.VISIBLE);

        }
        MyApplication.instance.ranksSection = m;


    }

    @Override
    public void onBackPressed() {
        // Back on the help page returns to the list; back on the list leaves the activity as
        // usual.
        if (MyApplication.instance.ranksSection == helpMode) {
            setViewMode(listMode);
            MyApplication.instance.ranksSection = listMode;

        } else {
            super.onBackPressed();
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The override locale is applied before super.onCreate, so the resources loaded next use
        // that language.
        if (!MyApplication.languageOverride.isEmpty()) MyApplication.instance.applyLocale(MyApplication.languageOverride, this);

        super.onCreate(savedInstanceState);

        int themeRes = MyApplication.getThemeRes();
        setTheme(themeRes);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The light theme on API 23+ gets a light status bar with dark icons. Other cases use
            // the header colour, and on API 23+ the light-status flag is masked off.
            if (themeRes == R.style.AppLightTheme && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.activity_bgr_light));
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.headerbar_bgr));
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    int flags = getWindow().getDecorView().getSystemUiVisibility();
                    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    getWindow().getDecorView().setSystemUiVisibility(flags);
                }
            }
        }

        setContentView(R.layout.activity_ranks);

        // Custom action bar
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflator = LayoutInflater.from(this);
        actionBar.setCustomView(inflator.inflate(R.layout.header_bar, null));
        actionBar.setDisplayShowCustomEnabled(true);


        activityBar = findViewById(R.id.activityBar);
        helpBar = findViewById(R.id.helpBar);

        titleView = findViewById(R.id.activityTitle);
        titleView.setText(getResources().getString(R.string.ranks));

        TextView helpTitle = findViewById(R.id.helpTitle);
        helpTitle.setText(getResources().getString(R.string.how_ranks_work).toUpperCase());

        helpButton = findViewById(R.id.btnHelp);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewMode(helpMode);
                MyApplication.instance.ranksSection = helpMode;
            }
        });

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) helpButton.getLayoutParams();
        // The shared header layout's help button is pinned to the right edge for this screen.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        helpButton.setLayoutParams(params);


        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        SquareButton closeButton = findViewById(R.id.btnCloseHelp);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewMode(listMode);
            }
        });

        String[] rankNames = getResources().getStringArray(R.array.rank_names);
        String[] rankValues = getResources().getStringArray(R.array.rank_values);

        MyApplication myApp = (MyApplication) this.getApplication();
        int currentRank = myApp.getCurrentRank();
        int highestRank = myApp.getHighestRank();

        int rankState = 0;
        String content = "";

        helpScroll = findViewById(R.id.ranks_help_group);
        ranksList = findViewById(R.id.lvRanksListing);

        ArrayList<RankRow> rows = new ArrayList<>();

        // rank_names and rank_values are parallel arrays of equal length, read from the last index
        // down. Each value must parse as an integer.
        for (int i = rankNames.length-1; i > -1; i--) {

            content = rankNames[i];

            int value;
            value = Integer.parseInt(rankValues[i]);
            rowCounter += 1;

            // States: 0 below current, 1 current, 2 above current but reached before, 3 never
            // reached and shown as unknown, 4 locked. For example, with current 5 and highest 7,
            // value 6 is 2 and value 9 is 3. Value 9 becomes 4 instead when restricted free mode
            // is on, pro is locked and highest is 8 or less.
            if (value > currentRank) {
                rankState = 2;
                if (value > highestRank) {
                    rankState = 3;
                    content = getResources().getString(R.string.unknown_rank);

                    // Ranks above 8 are locked in restricted free mode
                    if (value > 8 && MyApplication.restrictedFreeMode && MyApplication.proUnlocked == false && highestRank <= 8){
                        rankState = 4;
                        content = getResources().getString(R.string.locked_rank);
                    }
                }
            } else if (value == currentRank) {
                rankState = 1;
                currentRankIndex = rowCounter;

            } else {
                rankState = 0;
            }

            rows.add(new RankRow(rankValues[i],content, rankState));

        }

        ranksList.setAdapter(new RankAdapter(this, R.layout.row_ranks_listing, rows));

        // Aims one row above the current rank: a 1-based index of 5 is list position 4, so the
        // target is 3. An index of 1 gives position 0, the current row itself.
        scrollTarget = currentRankIndex;
        if (currentRankIndex >= 2) {
            scrollTarget = (currentRankIndex - 2);
        } else if (currentRankIndex >= 1) {
            scrollTarget = (currentRankIndex -1);
        }

        // Posted to the list's queue, so it runs after onCreate has finished and the list can lay
        // out its rows.
        ranksList.post(new Runnable() {
            public void run() {
                ranksList.setSelection(scrollTarget);
                View v = ranksList.getChildAt(scrollTarget);
                if (v != null) {
                    v.requestFocus();

                }

            }
        });


        TextView helpText = findViewById(R.id.tvRanksHelp);
        helpText.setText(Html.fromHtml(getResources().getString(R.string.ranks_help)));

        // The screen always opens on the list, overwriting any help mode saved in ranksSection.
        setViewMode(listMode);


    }



}
