// Stand-in for Google Play Billing, which is a service not rebuilt here: it answers unpaid.
package com.android.billingclient.api;

/** Details of a product offered for sale: its id and its price as a display string. */
public class SkuDetails {
    private final String productId;
    private final String price;

    /**
     * The real class parses these from the store's JSON string.
     */
    public SkuDetails(String productId, String price) {
        this.productId = productId;
        this.price = price;
    }

    public String getSku() {
        return productId;
    }

    /** The formatted price, e.g. "$4.99". */
    public String getPrice() {
        return price;
    }
}
