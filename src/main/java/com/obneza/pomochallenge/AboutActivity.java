/*
 * Builds the about screen. It applies any language override and the saved theme before inflating,
 * tints the status bar to match, and swaps the action bar for a custom header with a back button.
 * It then fills in the app name, version, what's-new and about texts. In debug builds or debug
 * mode, the version line gains a suffix of unlock flags and the project limit, and the debug log
 * follows the about text.
 */
package com.obneza.pomochallenge;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class AboutActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is applied before super.onCreate so resources loaded during creation already
        // use the override; an empty override keeps the system language.
        if ( !MyApplication.languageOverride.isEmpty() )
            MyApplication.instance.applyLocale(MyApplication.languageOverride, this);

        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView, otherwise the layout inflates with the
        // manifest's theme.
        int curTheme = MyApplication.getThemeRes();
        setTheme(curTheme);

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            // The light status bar flag exists only from API 23, so on API 21 and 22 even the
            // light theme takes the dark status bar color below.
            if ( curTheme == R.style.AppLightTheme && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                // light theme
                getWindow().setStatusBarColor( androidx.core.content.ContextCompat.getColor(this, R.color.white) );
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

        setContentView(R.layout.activity_about);
        // Hardware volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater mInflater = LayoutInflater.from(this);

        // The view is inflated without a parent because setCustomView attaches it; the annotation
        // silences the lint warning about a null root.
        @SuppressLint("InflateParams") View mCustomView = mInflater.inflate(R.layout.header_bar, null);
        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);

        TextView activityTitle = findViewById(R.id.activityTitle);
        activityTitle.setText( getResources().getString(R.string.action_about_this_app) );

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

        String version = MyApplication.instance.getVersionName();

		/* ----------- App name ----------- */
        TextView textView = findViewById(R.id.tv_app_name);
        textView.setText( getResources().getString(R.string.launcher_name) );

		/* ----------- Version ----------- */
        textView = findViewById(R.id.tv_app_version);

        // Example: in debug mode with restricted free mode and pro both set and a project limit of
        // 3, the suffix is " agm pm pl:3"; in a normal build it stays empty.
        String proText = "";
        if ( MyApplication.debugBuild || MyApplication.debugMode ) {
            if (MyApplication.restrictedFreeMode )
                proText += " agm";
            if ( MyApplication.proUnlocked )
                proText += " pm";
            proText += " pl:" + MyApplication.projectLimit;
        }

        // Debug mode swaps the localized word for the literal "ver", followed by the version name
        // and the suffix.
        textView.setText( (MyApplication.debugMode?"ver": getResources().getString(R.string.version) )
                + " " + version + proText );

		/* ----------- Changelog ----------- */
        textView = findViewById(R.id.tv_whatsnew);

        String whatsnew = getResources().getString(R.string.whatsnew)
                + " " + getResources().getString(R.string.version)
                + " " + version;

        textView.setText( whatsnew );

        // Appends an HTML-formatted credit line containing a link to the what's-new text.
        CharSequence t1 = Html.fromHtml("<br><b>Patched by:&nbsp;</b><font color=\"#FF9300\"><a href=https://patcher.example/channel>samplepatcher</a></font> \uD83D\uDC7B");
        textView.append(t1);

        // Without LinkMovementMethod, the link from the appended HTML would render but ignore
        // taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

		/* ----------- Content ----------- */
        textView = findViewById(R.id.about_text);
        textView.setText( getText(R.string.about_text)
                + (MyApplication.debugMode ? "\n\n" + MyApplication.debugLog : "") );
    }

}
