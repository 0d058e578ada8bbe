/*
 * Checks the donation screen against IabHelper.store, a replaceable function from a SKU to a
 * Purchase or null. One test records the SKU each of the three amount buttons sends and expects
 * nothing paid, so the activity stays open. The other makes every SKU paid and runs PurchaseHelper
 * for the five-dollar SKU. It expects the listener to report false then true, and the activity to
 * finish. After each test, the store goes back to answering null.
 */
package com.lantetor.navexplorer.purchasing

import android.widget.Button
import com.lantetor.navexplorer.R
import com.lantetor.navexplorer.activity.PurchaseActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DonateTest {
    /**
     * The SKUs the store was asked for, in click order.
     */
    private val asked = ArrayList<String>()

    @After
    fun unpaid() {
        IabHelper.store = IabHelper.Store { null }
    }

    @Test
    fun eachAmountReachesBillingAndStaysUnpaid() {
        IabHelper.store = IabHelper.Store { sku -> asked.add(sku); null }
        val activity = Robolectric.buildActivity(PurchaseActivity::class.java).setup().get()
        for (id in listOf(R.id.usd1, R.id.usd5, R.id.usd10)) activity.findViewById<Button>(id).performClick()
        assertEquals(listOf(PurchaseActivity.USD_1, PurchaseActivity.USD_5, PurchaseActivity.USD_10), asked)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aPaidPurchaseIsAcknowledgedAndFinishes() {
        // Only a test makes the store paid.
        IabHelper.store = IabHelper.Store { sku -> Purchase(sku, 1, "token-$sku", "") }
        val activity = Robolectric.buildActivity(PurchaseActivity::class.java).setup().get()
        val completed = ArrayList<Boolean>()
        PurchaseHelper(activity, object : PurchaseHelper.PurchaseCompleteListener {
            override fun onPurchaseCompleted(purchased: Boolean) {
                completed.add(purchased)
            }
        }).startPurchase(PurchaseActivity.USD_5)
        assertEquals(listOf(false, true), completed)
        assertTrue(activity.isFinishing)
    }
}
