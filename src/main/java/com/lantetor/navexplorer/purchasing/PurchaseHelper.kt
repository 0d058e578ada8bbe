/*
 * Wraps two billing APIs for one Activity: an IabHelper that runs purchase flows and consumes
 * owned donation items, and a Play Billing BillingClient that acknowledges and consumes the
 * finished purchase and queries the full_version product. Construction sets up the IabHelper,
 * builds the BillingClient, then starts the product query, in that order. startPurchase works only
 * after the asynchronous IabHelper setup has set isReady. A purchase result goes from the
 * IabHelper callback, through acknowledgement and consumption on the BillingClient, to the
 * optional PurchaseCompleteListener.
 */
package com.lantetor.navexplorer.purchasing

import android.app.Activity
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.lantetor.navexplorerlibrary.App
import net.vrallev.android.cat.Cat

class PurchaseHelper(val activity : Activity,
                     val purchaseCompleteListener: PurchaseCompleteListener? = null)
    : PurchasesUpdatedListener {

    /**
     * Both syncProductDetails and the purchase flow report true or false here; the listener is
     * optional, so every call site uses a safe call and does nothing when it is null.
     */
    interface PurchaseCompleteListener {
        fun onPurchaseCompleted(purchased : Boolean)
    }

    companion object {
        /**
         * Request code passed to launchPurchaseFlow to tag this purchase flow.
         */
        const val RC_REQUEST = 10001

        const val PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY"
    }

    /**
     * Assigned in initIabHelper, which init calls first, so it is set before any other member uses
     * it.
     */
    private lateinit var iabHelper : IabHelper
    /**
     * Set only in the IabHelper setup callback when the result is null or successful; until then
     * startPurchase just logs and returns.
     */
    var isReady = false
    /**
     * Holds default text until setup fails, when it is replaced by a message that includes the
     * IabResult and is shown in a toast.
     */
    private var errorMessage = "Preparing purchase. Please try again in a second or two."

    /**
     * Null until initBillingClient runs; every use goes through a safe call, so calls made while
     * it is null are skipped without error.
     */
    private var billingClient : BillingClient? = null

    /**
     * Order matters: initBillingClient must run before syncProductDetails, otherwise billingClient
     * is still null and the product query is skipped.
     */
    init {
        initIabHelper()
        initBillingClient()

        syncProductDetails()
    }

    private fun initIabHelper() {
        iabHelper = IabHelper(App.appContext, PUBLIC_KEY)
        iabHelper.enableDebugLogging(true)
        
        iabHelper.startSetup(object : IabHelper.OnIabSetupFinishedListener {
            override fun onIabSetupFinished(result : IabResult?)   {
                Cat.d("Setup finished")

                // A null result falls through to the success branch, so only an explicit
                // non-success result counts as a setup failure.
                if (result != null && !result.isSuccess) {
                    Cat.e("Problem setting up in-app billing: " + result)
                    errorMessage = "Please update Google Play to purchase $result"
                    // runOnUiThread puts the toast on the UI thread; no toast is posted when the
                    // activity is already finishing.
                    if (!activity.isFinishing) {
                        activity.runOnUiThread(object : Runnable{
                            override fun run() {
                                Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show()
                            }
                        })
                    }
                } else {
                    isReady = true

                    try {
                        // Inventory is queried only after setup succeeds; a failed query is logged
                        // and otherwise ignored.
                        iabHelper.queryInventoryAsync(object : IabHelper.QueryInventoryFinishedListener {
                            override fun onQueryInventoryFinished(result : IabResult?, inv : Inventory?) {
                                if (result != null && result.isFailure) {
                                    Cat.e("Failed to query inventory: $result")
                                } else {
                                    Cat.d("Query inventory was successful.")

                                    // Consume any owned donation purchases
                                    for (purchase in listOf(
                                        inv?.getPurchase("copper_level_donation"),
                                        inv?.getPurchase("silver_level_donation"),
                                        inv?.getPurchase("gold_level_donation"))) {
                                        // With a null inventory the safe calls yield null, so
                                        // missing or unowned SKUs are skipped and each owned
                                        // donation among the three is consumed.
                                        if (purchase != null) {
                                            iabHelper.consume(purchase)
                                        }
                                    }
                                }
                            }
                        })
                    } catch (e: IabHelper.IabAsyncInProgressException) {
                        // If IabHelper throws IabAsyncInProgressException, the inventory query is
                        // dropped and only the stack trace is printed.
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Runs the IabHelper purchase flow for product; a matching purchased item is then acknowledged
     * and consumed through billingClient before the listener hears the outcome.
     */
    fun startPurchase(product: String) {
        if (isReady) {
            try {
                iabHelper.launchPurchaseFlow(activity, product, RC_REQUEST, object : IabHelper.OnIabPurchaseFinishedListener {
                    override fun onIabPurchaseFinished(result: IabResult?, info: Purchase?) {
                        Cat.d("Purchase finished: " + result + ", purchase: " + info)
                        if (result != null && result.isFailure) {
                            Cat.e("Error purchasing")
                        } else {
                            // A null purchase or one for another SKU fails this test, so the
                            // listener is not called, yet the activity is still finished below.
                            if (info?.sku == product) {
                                // 1 is the purchased state
                                if (info!!.purchaseState == 1) {
                                    // Acknowledgement comes first and consumption starts from its
                                    // callback; the acknowledgement's own BillingResult is not
                                    // checked, so consumption is attempted in either case.
                                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(info.token)
                                    billingClient?.acknowledgePurchase(acknowledgePurchaseParams.build(),
                                        object : AcknowledgePurchaseResponseListener {
                                            override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                                                billingClient?.consumeAsync(
                                                    ConsumeParams.newBuilder()
                                                        .setPurchaseToken(info.token)
                                                        .build(),
                                                    object : ConsumeResponseListener {
                                                        override fun onConsumeResponse(
                                                            billingResult: BillingResult,
                                                            purchaseToken: String
                                                        ) {
                                                            // Only a consume response of OK reports true; every
                                                            // other response code reports false.
                                                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                                                purchaseCompleteListener?.onPurchaseCompleted(true)
                                                            } else {
                                                                purchaseCompleteListener?.onPurchaseCompleted(false)
                                                            }
                                                        }
                                                    }
                                                )
                                            }
                                        })
                                } else {
                                    // Any purchase state other than 1 reports false, and nothing
                                    // is acknowledged or consumed.
                                    purchaseCompleteListener?.onPurchaseCompleted(false)
                                }
                            }

                            // This runs as soon as acknowledgement has been requested, before its
                            // asynchronous callbacks return, for any result that is not a failure.
                            activity.finish()
                        }
                    }

                }, "")

            } catch (e: IabHelper.IabAsyncInProgressException) {
                e.printStackTrace()
            }

        } else {
            // Calls made before setup finishes are dropped here, so callers must try again later.
            Cat.e("Not ready")
        }
    }

    /**
     * Registers this object as the PurchasesUpdatedListener; the billing library requires
     * enablePendingPurchases when the client is built.
     */
    private fun initBillingClient() {
        billingClient = BillingClient.newBuilder(App.appContext)
            .enablePendingPurchases()
            .setListener(this)
            .build()
    }

    private fun verifyDeveloperPayload(p: Purchase?): Boolean {
        val payload = p?.developerPayload
        return true
    }

    /**
     * Queries the in-app product full_version once, at construction, and maps the response:
     * ITEM_ALREADY_OWNED reports true to the listener, and any other code, OK included, reports
     * false.
     */
    private fun syncProductDetails() {
        val skuList = ArrayList<String>()
        skuList.add("full_version")
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient?.querySkuDetailsAsync(params.build(),
            object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(responseCode: BillingResult,
                                                  skuDetails: List<com.android.billingclient.api.SkuDetails>?) {
                    // Process the result.
                    Cat.d("Got response")
                    Cat.d("Response code " + responseCode)
                    if (responseCode.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        purchaseCompleteListener?.onPurchaseCompleted(true)
                    } else {
                        purchaseCompleteListener?.onPurchaseCompleted(false)
                    }
                }
            })
    }

    /**
     * Required by PurchasesUpdatedListener because this object is the client's listener; purchase
     * updates delivered here are ignored.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<com.android.billingclient.api.Purchase>?
    ) {
    }
}
