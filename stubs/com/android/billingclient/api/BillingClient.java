// Stand-in for Google Play Billing, which is a service not rebuilt here: it answers unpaid.
// No purchase is owned, and a purchase flow ends with response code 2 (service unavailable) and
// no purchase, so pro mode stays locked. Only a test's own call to setTestPurchase makes it
// report a purchase; the program never calls it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** Queries owned purchases and product details, and runs a purchase flow. */
public class BillingClient {

    /** Response codes used by this stand-in. */
    public static final int OK = 0;
    public static final int SERVICE_UNAVAILABLE = 2;

    /** Receives the end of a purchase flow. purchases is empty when nothing was bought. */
    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
    }

    private static Purchase testPurchase;

    /** For tests only: the purchase the stand-in then reports as owned and as the flow's result (null: none). */
    public static void setTestPurchase(Purchase purchase) {
        testPurchase = purchase;
    }

    public BillingClient(Context context) {
    }

    /** The purchases the user owns: none, unless a test set one. */
    public List<Purchase> queryPurchases() {
        List<Purchase> owned = new ArrayList<>();
        if (testPurchase != null) owned.add(testPurchase);
        return owned;
    }

    /** The details of a product offered for sale. */
    public SkuDetails querySkuDetails(String productId) {
        // Every id gets the fixed price "$4.99", while the real client fetches details
        // asynchronously.
        return new SkuDetails(productId, "$4.99");
    }

    /** Runs the purchase flow and reports its end to the listener before returning. */
    public void launchBillingFlow(Activity activity, SkuDetails details, PurchasesUpdatedListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        BillingResult result;
        if (testPurchase != null) {
            purchases.add(testPurchase);
            result = new BillingResult(OK, "");
        } else {
            result = new BillingResult(SERVICE_UNAVAILABLE,
                    "Google Play Billing is not part of this build; no purchase was made.");
        }
        Log.i("BillingStandIn", "purchase flow for " + details.getSku() + " ended with code " + result.getResponseCode());
        // Called before returning, whereas the real client reports to the listener set on its
        // builder once the store's flow ends.
        listener.onPurchasesUpdated(result, purchases);
    }
}
