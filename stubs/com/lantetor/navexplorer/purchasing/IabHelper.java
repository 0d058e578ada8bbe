/*
 * Stand-in for the in-app billing helper classes (IabHelper, IabResult, Inventory, Purchase) that
 * PurchaseHelper uses; the store behind them is not available here. It answers unpaid: setup
 * succeeds, the inventory holds no purchase, and a purchase flow finishes with a failure result.
 * Listeners are answered at once on the caller's thread.
 */
package com.lantetor.navexplorer.purchasing;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    /** Makes the purchase a flow ends with, or null when it is not paid. */
    interface Store {
        Purchase purchase(String sku);
    }

    /** The store answers unpaid; only a test may put another here. */
    static Store store = sku -> null;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                new Inventory(Collections.<String, Purchase>emptyMap()));
    }

    public void consume(Purchase purchase) {
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        Purchase purchase = store.purchase(sku);
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Not paid."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        }
    }
}
