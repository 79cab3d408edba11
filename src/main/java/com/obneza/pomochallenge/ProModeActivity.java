/*
 * Shows the Pro Mode sales pitch, starts an in-app purchase and reports how it ended. The buy and
 * retry buttons first call updatePurchaseView(false) to replace the pitch with a progress or error
 * panel, then pass MyApplication.proSkuDetails to MyApplication.instance.launchBillingFlow. The
 * result comes back as a local broadcast whose code and message are copied into
 * MyApplication.instance.unusedCounterM and unusedTextN before updatePurchaseView(true) reads
 * them. Purchase state is shared through static MyApplication fields such as proPurchase and
 * proUnlocked, and the receiver is registered at the end of onCreate and unregistered in
 * onDestroy.
 */
package com.obneza.pomochallenge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.Purchase;

public class ProModeActivity extends AppCompatActivity {

    /**
     * A missing result-code extra becomes -1, which matches none of the codes updatePurchaseView
     * handles, so the generic unknown-result text is shown with the message.
     */
    private final BroadcastReceiver purchaseResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extras must be stored before the call below, because updatePurchaseView reads
            // these MyApplication fields, not the intent.
            MyApplication.instance.unusedCounterM = intent.getIntExtra("result-code", -1);
            MyApplication.instance.unusedTextN     = intent.getStringExtra("result-message");
            updatePurchaseView(true); // purchase callback complete, show the result
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Kept so the anonymous click listeners can pass the activity to launchBillingFlow, since
        // inside them this is the listener.
        final ProModeActivity activity = this;

        super.onCreate(savedInstanceState);
        int theme = MyApplication.getThemeRes();
        // The theme is applied before setContentView so the layout inflates with its colors.
        setTheme(theme);
        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.LOLLIPOP) {
            int color;
            // The light-theme path needs API 23 because the light status bar flag exists only from
            // there. A light theme on API 21 or 22 takes the else branch and gets the header bar
            // color.
            if (theme == R.style.AppLightTheme && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // special case for the light theme, dark-colored items on the status bar
                color = ContextCompat.getColor(this, R.color.activity_bgr_light);
                getWindow().setStatusBarColor(color);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                // otherwise use the header bar color
                color = ContextCompat.getColor(this, R.color.headerbar_bgr);
                getWindow().setStatusBarColor(color);
                // make sure the status bar icons are white
                if (version >= Build.VERSION_CODES.M)
                    getWindow().getDecorView().setSystemUiVisibility(
                            getWindow().getDecorView().getSystemUiVisibility()
                                    & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
        setContentView(R.layout.activity_promode);
        // The volume keys change the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // getSupportActionBar is used without a null check, so the theme must supply an action
        // bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(LayoutInflater.from(this).inflate(R.layout.header_bar, null));
        actionBar.setDisplayShowCustomEnabled(true);
        // Looked up only after setCustomView, once the inflated header is part of the window.
        TextView barTitle = findViewById(R.id.activityTitle);
        barTitle.setText(getResources().getString(R.string.unlock_pro_mode));
        SquareButton btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        SquareButton btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setVisibility(View.GONE);

        TextView pro_mode_pitch_1 = findViewById(R.id.pro_mode_pitch_1);
        // The pitch strings go through Html.fromHtml, so any markup in them renders as styled
        // text.
        pro_mode_pitch_1.setText(Html.fromHtml(getResources().getString(R.string.pro_mode_pitch_1)));
        TextView pro_mode_pitch_get4 = findViewById(R.id.pro_mode_pitch_get4);
        pro_mode_pitch_get4.setText(Html.fromHtml(getResources().getString(R.string.pro_mode_pitch_get4)));
        TextView pro_mode_pitch_2 = findViewById(R.id.pro_mode_pitch_2);
        pro_mode_pitch_2.setText(Html.fromHtml(getResources().getString(R.string.pro_mode_pitch_2)));

        // The ranks section is shown only in restricted free mode; otherwise its layout visibility
        // stays as it is.
        if (MyApplication.restrictedFreeMode) {
            ViewGroup proModeRanksGet = findViewById(R.id.proModeRanksGet);
            proModeRanksGet.setVisibility(View.VISIBLE);
        }

        TextView tv_faq_q2 = findViewById(R.id.tv_faq_q2);
        tv_faq_q2.setText(String.format(getResources().getString(R.string.faq_q2),MyApplication.proPrice));
        TextView pro_mode_pitch_get2a = findViewById(R.id.pro_mode_pitch_get2a);
        // projectLimit is concatenated with an empty string so that it reaches the format as a
        // String.
        pro_mode_pitch_get2a.setText(String.format(getResources().getString(R.string.pro_mode_pitch_get2a), ""+ MyApplication.projectLimit));

        TextView btnEmailSupport = findViewById(R.id.btnEmailSupport);
        btnEmailSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email. If
                // none can, the exception is caught and a toast gives the address instead.
                Intent intentDM = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", "support@mail.example", null));

                try {
                    startActivity(Intent.createChooser(intentDM, "Send email..."));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(), "Email app not found or misconfigured. Please email support@mail.example", Toast.LENGTH_LONG).show();
                }

            }
        });

        final TextView lapsedProModeMoreInfoText = findViewById(R.id.lapsedProModeMoreInfoText);
        lapsedProModeMoreInfoText.setText(Html.fromHtml("<br />\n" + getResources().getString(R.string.lapsed_pro_mode_more_info)));
        final TextView btnProLostMoreDetail = findViewById(R.id.btnProLostMoreDetail);
        // A one-way reveal: the button hides itself and shows the longer text, and nothing hides
        // that text again.
        btnProLostMoreDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnProLostMoreDetail.setVisibility(View.GONE);
                lapsedProModeMoreInfoText.setVisibility(View.VISIBLE);
            }
        });

        View lapsedProModeNoticeView = findViewById(R.id.lapsedProModeNotice);
        // Visibility is set in both branches, so the notice depends only on DebugLog.isOverLimit.
        if (DebugLog.isOverLimit()) {
            lapsedProModeNoticeView.setVisibility(View.VISIBLE);
        } else {
            lapsedProModeNoticeView.setVisibility(View.GONE);
        }

        final TextView buyButton1 = findViewById(R.id.btnBuy1);
        // updatePurchaseView(false) runs first. With no pending purchase it shows the in-progress
        // panel, or a no-product message when proSkuDetails is null, and in that case no billing
        // flow starts.
        buyButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open a billing flow

                updatePurchaseView(false);

                if (MyApplication.proSkuDetails != null) {
                    MyApplication.instance.launchBillingFlow(MyApplication.proSkuDetails, activity);
                }
            }
        });

        // Behaves like buyButton1; this button becomes visible only when btnMaybe swaps it in.
        final TextView buyButton2 = findViewById(R.id.btnBuy2);
        buyButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open a billing flow

                updatePurchaseView(false);

                if (MyApplication.proSkuDetails != null) {
                    MyApplication.instance.launchBillingFlow(MyApplication.proSkuDetails, activity);
                }
            }
        });

        TextView btnNoBuy = findViewById(R.id.btnNoBuy);
        btnNoBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView btnTryAgain = findViewById(R.id.btnTryAgain);
        // Retry clears the stored result code and message to -1 and an empty string, redraws the
        // panel, and launches the billing flow only when product details exist.
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // retry the purchase
                MyApplication.instance.unusedCounterM = -1;
                MyApplication.instance.unusedTextN = "";
                updatePurchaseView(false);
                // When proSkuDetails is null, the call above has already shown the no-product
                // message, so no flow is launched.
                if (MyApplication.proSkuDetails == null) {
                    updatePurchaseView(false);
                } else {
                    // open a billing flow
                    MyApplication.instance.launchBillingFlow(MyApplication.proSkuDetails, activity);
                }
            }
        });

        TextView btnGoBack = findViewById(R.id.btnGoBack);
        btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final TextView btnMaybe = findViewById(R.id.btnMaybe);
        // Reveals the FAQ, hides itself and swaps buyButton1 for buyButton2.
        btnMaybe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LinearLayout faqGroup = findViewById(R.id.faqGroup);
                faqGroup.setVisibility(View.VISIBLE);
                btnMaybe.setVisibility(View.GONE);
                buyButton1.setVisibility(View.GONE);
                buyButton2.setVisibility(View.VISIBLE);
                TextView pro_mode_pitch_3 = findViewById(R.id.pro_mode_pitch_3);
                pro_mode_pitch_3.setText(Html.fromHtml("<br />\n" + getResources().getString(R.string.questions)));

            }
        });

        // A pending pro_mode purchase skips the pitch on entry, because updatePurchaseView(true)
        // takes its pending branch before it looks at the stored result code. The check reads
        // element 0 of proPurchase.e(), so that list must be non-empty whenever proPurchase is
        // set.
        if (MyApplication.proPurchase != null && MyApplication.proPurchase.e().get(0).equals("pro_mode")
                && MyApplication.proPurchase.b() == Purchase.PurchaseState.PENDING) {
            // there's a pending purchase, show this page with an appropriate message
            updatePurchaseView(true);
        }

        // Results arrive through LocalBroadcastManager, so only broadcasts with this action sent
        // within this app reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(purchaseResultReceiver,
                new IntentFilter("com.obneza.pomochallenge.iab-purchase-result"));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Without it the manager would keep a reference
        // to the destroyed activity and keep updating its views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseResultReceiver);
    }

    /**
     * Hides the pitch and always ends by showing purchaseResultGroup; what fills it is chosen in
     * order. A pending pro_mode purchase wins whatever the argument is, and shows the pending text
     * with no retry, help or back button. Otherwise a true argument builds the result text from
     * unusedCounterM and unusedTextN. A false argument shows the in-progress state, or a
     * no-product message when proSkuDetails is null.
     */
    void updatePurchaseView(boolean dontShowTryAgain) {
        ViewGroup pitchGroup = findViewById(R.id.proModePitchGroup);
        TextView tvPurchaseResultText = findViewById(R.id.tvPurchaseResultText);
        TextView makingInAppPurchase = findViewById(R.id.makingInAppPurchase);
        ViewGroup purchaseResultGroup = findViewById(R.id.purchaseResultGroup);
        ViewGroup purchaseResult = findViewById(R.id.purchaseResult);

        pitchGroup.setVisibility(View.GONE);

        if (MyApplication.proPurchase != null && MyApplication.proPurchase.e().get(0).equals("pro_mode")
                && MyApplication.proPurchase.b() == Purchase.PurchaseState.PENDING) {
            // there's a pending purchase
            purchaseResult.setVisibility(View.VISIBLE);
            TextView btnTryAgain = findViewById(R.id.btnTryAgain);
            btnTryAgain.setVisibility(View.GONE);
            TextView iap_help = findViewById(R.id.iapHelp);
            iap_help.setVisibility(View.GONE);
            TextView goBackButton = findViewById(R.id.btnGoBack);
            goBackButton.setVisibility(View.GONE);
            tvPurchaseResultText.setText(Html.fromHtml(getResources().getString(R.string.purchase_result_pending)));
            makingInAppPurchase.setVisibility(View.GONE);
            purchaseResult.setVisibility(View.VISIBLE);
        } else if (dontShowTryAgain) {
            makingInAppPurchase.setVisibility(View.GONE);
            boolean showTryAgain = true;
            boolean showIapHelp = false;
            // This is the default text for any code that no branch below matches, such as -1 or 2.
            // unusedTextN is inserted into the HTML as it is, so any markup in the message is
            // rendered.
            String result = getResources().getString(R.string.purchase_result_unknown)+
                    "<em><font color='#ffff00'>" + MyApplication.instance.unusedTextN + "</font></em>";
            result += "<br />\n" + getResources().getString(R.string.thats_all_i_know);
            // Code 0 alone is not enough: proPurchase must also exist for pro_mode. In that case
            // retry is hidden even when the state is neither purchased nor pending, and the
            // default text then stays. Example: code 0 with state PURCHASED shows
            // purchase_result_0, sets proUnlocked and updates the project limit.
            if (MyApplication.instance.unusedCounterM == 0 && MyApplication.proPurchase != null &&
                    MyApplication.proPurchase.e().get(0).equals("pro_mode")) {
                showTryAgain = false;
                if (MyApplication.proPurchase.b() == Purchase.PurchaseState.PURCHASED) {
                    // user now has Pro Mode
                    result = getResources().getString(R.string.purchase_result_0);
                    MyApplication.proUnlocked = true;
                    MyApplication.updateProjectLimit();
                } else if (MyApplication.proPurchase.b() == Purchase.PurchaseState.PENDING) {
                    result = getResources().getString(R.string.purchase_result_pending);
                }
            }
            // The checks below are separate ifs, but unusedCounterM holds one value, so at most
            // one of them applies. Code 1 is the only one that shows the help text.
            if (MyApplication.instance.unusedCounterM==1)
            {
                showTryAgain = true;
                showIapHelp = true;
                result = getResources().getString(R.string.purchase_result_1);
            }
            // Codes 3 and 7 unlock Pro Mode in the same way as a completed purchase, by setting
            // proUnlocked and calling updateProjectLimit.
            if (MyApplication.instance.unusedCounterM==3) {
                showTryAgain = false;
                result = getResources().getString(R.string.purchase_result_3);
                MyApplication.proUnlocked = true;
                MyApplication.updateProjectLimit();
            }
            if (MyApplication.instance.unusedCounterM==4) {
                showTryAgain = true;
            //  allow another attempt at purchasing
                result = getResources().getString(R.string.purchase_result_4);
            }
            if (MyApplication.instance.unusedCounterM==5) {
                showTryAgain = true;
                result = getResources().getString(R.string.purchase_result_5);
            }
            if (MyApplication.instance.unusedCounterM==6)
            {
                showTryAgain = true;
                result = getResources().getString(R.string.purchase_result_6);
            }
            if (MyApplication.instance.unusedCounterM==7)
            {
                showTryAgain = false;
                result = getResources().getString(R.string.purchase_result_7);
                MyApplication.proUnlocked = true;
                MyApplication.updateProjectLimit();
                // Code 7 also stores a settings_thank_you string preference.
                MyApplication.instance.putStringPref("settings_thank_you",
                        "Thank you for delivering me from crushing poverty. I find abject poverty a lot more agreeable.", true);
            }
            if (MyApplication.instance.unusedCounterM==8)
            {
                showTryAgain = true;
                result = getResources().getString(R.string.purchase_result_8);
            }
            if (MyApplication.instance.unusedCounterM==9)
            {
                showTryAgain = true;
                result = getResources().getString(R.string.purchase_result_9);
            }
            // Both buttons get an explicit visibility because an earlier pending result may have
            // hidden them.
            tvPurchaseResultText.setText(Html.fromHtml(result));
            TextView btnTryAgain = findViewById(R.id.btnTryAgain);
            if (showTryAgain) {
                btnTryAgain.setVisibility(View.VISIBLE);
            } else {
                btnTryAgain.setVisibility(View.GONE);
            }
            TextView iap_help = findViewById(R.id.iapHelp);
            if (showIapHelp) {
                iap_help.setVisibility(View.VISIBLE);
            } else {
                iap_help.setVisibility(View.GONE);
            }
            purchaseResult.setVisibility(View.VISIBLE);
        } else {
            if(MyApplication.proSkuDetails == null) {
                // no product details are available, so no purchase can be started
                tvPurchaseResultText.setText(Html.fromHtml(getResources().getString(R.string.purchase_result_null_sku)));
                makingInAppPurchase.setVisibility(View.GONE);
                purchaseResult.setVisibility(View.VISIBLE);
            } else {
                // Product details exist and a billing flow is about to start, so any old result
                // text is cleared and only the in-progress message is shown.
                purchaseResult.setVisibility(View.GONE);
                tvPurchaseResultText.setText("");
                makingInAppPurchase.setVisibility(View.VISIBLE);
            }
        }
        purchaseResultGroup.setVisibility(View.VISIBLE);
    }

} // class ProModeActivity
