/*
 * Drives the pro screen through Robolectric: each test builds the home screen, taps its pro
 * button, checks which activity that tap started and builds ProModeActivity from the same intent.
 * Purchase answers come from whatever BillingClient.setTestPurchase last set, so that setting is
 * shared state across tests. Outcomes are read from the pro screen's views, from the static
 * MyApplication.proUnlocked flag and from a newly built home screen, whose pro and schedule
 * buttons swap visibility once pro is unlocked.
 */
package com.obneza.pomochallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The pro screen reached from the home screen, and the purchase answered by the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProModeTest {

    /**
     * Runs after every test; without clearing, a purchase set in one test would answer billing
     * calls in the next.
     */
    @After
    public void noPurchase() {
        BillingClient.setTestPurchase(null);
    }

    private MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ProModeActivity openProScreen(MainActivity home) {
        home.findViewById(R.id.homebutton_promode).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        // Fails here with a clear message if the tap started some other screen, rather than later
        // on a missing view.
        assertEquals(ProModeActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ProModeActivity.class, started).setup().get();
    }

    private static String text(ProModeActivity a, int id) {
        // Every id passed here must belong to a TextView, or the cast throws.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(ProModeActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void unpaidPurchaseLeavesProLocked() {
        MainActivity home = home();
        ProModeActivity pro = openProScreen(home);
        assertTrue(shown(pro, R.id.proModeRanksGet)); // a new install: the restricted free tier

        pro.findViewById(R.id.btnBuy1).performClick();
        // Runs the callbacks posted to the main looper so the result views are updated before they
        // are read.
        ShadowLooper.idleMainLooper();

        assertTrue(shown(pro, R.id.purchaseResult));
        assertTrue(shown(pro, R.id.btnTryAgain));
        assertTrue(text(pro, R.id.tvPurchaseResultText).startsWith(pro.getString(R.string.purchase_result_unknown)));
        assertFalse(MyApplication.proUnlocked);
        // A new home screen is built so its button visibility reflects the state after the
        // purchase attempt.
        home = home();
        assertTrue(home.findViewById(R.id.homebutton_promode).getVisibility() == View.VISIBLE);
        assertTrue(home.findViewById(R.id.homebutton_schedule).getVisibility() != View.VISIBLE);
    }

    @Test
    public void reportedPurchaseUnlocksPro() {
        ProModeActivity pro = openProScreen(home());
        // The purchase is set after the pro screen is already open, so only the buy tap can see
        // it.
        BillingClient.setTestPurchase(new Purchase("pro_mode", Purchase.PurchaseState.PURCHASED));
        pro.findViewById(R.id.btnBuy1).performClick();
        ShadowLooper.idleMainLooper();

        // The string resource may hold markup tags; the regex strips them so it matches the plain
        // text the view shows.
        assertEquals(pro.getString(R.string.purchase_result_0).replaceAll("<[^>]+>", ""), text(pro, R.id.tvPurchaseResultText));
        assertFalse(shown(pro, R.id.btnTryAgain));
        assertTrue(MyApplication.proUnlocked);
        MainActivity home = home();
        assertTrue(home.findViewById(R.id.homebutton_promode).getVisibility() != View.VISIBLE);
        assertTrue(home.findViewById(R.id.homebutton_schedule).getVisibility() == View.VISIBLE);
    }

    @Test
    public void pendingPurchaseIsShownAndKeepsProLocked() {
        BillingClient.setTestPurchase(new Purchase("pro_mode", Purchase.PurchaseState.PENDING));
        // Calling onCreate again on the existing application reruns startup with the pending
        // purchase in place.
        MyApplication.instance.onCreate(); // a new start reads the owned purchases
        assertFalse(MyApplication.proUnlocked);
        ProModeActivity pro = openProScreen(home());
        // The pending state shows as soon as the screen opens, with no tap, and offers no
        // try-again button.
        assertTrue(shown(pro, R.id.purchaseResult));
        assertFalse(shown(pro, R.id.btnTryAgain));
        assertEquals(pro.getString(R.string.purchase_result_pending), text(pro, R.id.tvPurchaseResultText));
    }

    @Test
    public void eachFailedResultCodeHasItsTextAndOffersTryAgain() {
        ProModeActivity pro = openProScreen(home());
        // Codes and expected texts are paired by index, so both arrays must keep the same length
        // and order.
        int[] codes = { 1, 4, 5, 6, 8, 9 };
        int[] texts = { R.string.purchase_result_1, R.string.purchase_result_4, R.string.purchase_result_5,
                R.string.purchase_result_6, R.string.purchase_result_8, R.string.purchase_result_9 };
        for (int i = 0; i < codes.length; i++) {
            // Sends the local broadcast the screen listens for, so every code is checked on one
            // screen instance without going through billing.
            LocalBroadcastManager.getInstance(pro).sendBroadcast(new Intent("com.obneza.pomochallenge.iab-purchase-result")
                    .putExtra("result-code", codes[i]).putExtra("result-message", "m"));
            ShadowLooper.idleMainLooper();
            assertEquals(pro.getString(texts[i]), text(pro, R.id.tvPurchaseResultText));
            assertTrue(shown(pro, R.id.btnTryAgain));
            // Only code 1 shows the help group; the check also catches help left visible by an
            // earlier iteration.
            assertEquals(codes[i] == 1, shown(pro, R.id.iapHelp));
        }
        // None of the failure codes may unlock pro.
        assertFalse(MyApplication.proUnlocked);
    }
}
