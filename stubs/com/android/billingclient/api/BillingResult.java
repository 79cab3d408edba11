// Stand-in for Google Play Billing, which is a service not rebuilt here: it answers unpaid.
package com.android.billingclient.api;

/** The answer to a purchase flow: a response code (0 ok, 1 user cancelled, 2 service unavailable, ...) and a message. */
public class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
