/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, not served). A plain billing
 * service that owns nothing: a SKU query reports no ownership; acknowledging and consuming a
 * purchase's token succeed (only a purchase that the test-set store made paid reaches them).
 * Listeners are answered at once on the caller's thread.
 */
package com.android.billingclient.api;

import android.content.Context;

import java.util.Collections;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static class Builder {
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), Collections.<SkuDetails>emptyList());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        listener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken);
    }
}
