/* Part of the billing stand-in (see BillingClient). */
package com.android.billingclient.api;

/**
 * Holds only a response code, without the library's debug message.
 */
public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "BillingResult " + responseCode;
    }
}
