// Stand-in for Google Play Billing, which is a service not rebuilt here: it answers unpaid.
// Only the members the program calls, under the names it calls them (e() product ids, b() state).
package com.android.billingclient.api;

import java.util.ArrayList;

/** A purchase as the store reports it: the product ids it covers and its state. */
public class Purchase {

    /** Purchase states, compared with b(). */
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {}
    }

    private final ArrayList<String> products = new ArrayList<>();
    private final int state;

    /**
     * The real constructor takes purchase JSON and a signature; this one takes a product id and a
     * state.
     */
    public Purchase(String productId, int state) {
        products.add(productId);
        this.state = state;
    }

    /** The product ids of this purchase. */
    public ArrayList<String> e() {
        return products;
    }

    /** The purchase state, one of PurchaseState. */
    public int b() {
        return state;
    }
}
