/*
 * Shows the purchase screen and connects three buttons to PurchaseHelper, each starting a purchase
 * of its own product ID from the companion constants. One helper, built in onCreate with this
 * activity, is shared by all three click listeners.
 */
package com.lantetor.navexplorer.activity

import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.lantetor.navexplorer.R
import com.lantetor.navexplorer.purchasing.PurchaseHelper

class PurchaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)
        val helper = PurchaseHelper(this, object : PurchaseHelper.PurchaseCompleteListener {
            // The result is ignored, so nothing on this screen changes after a purchase ends.
            override fun onPurchaseCompleted(purchased: Boolean) {}
        })

        findViewById<Button>(R.id.usd1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                helper.startPurchase(USD_1)
            }
        })

        findViewById<Button>(R.id.usd5).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                helper.startPurchase(USD_5)
            }
        })

        findViewById<Button>(R.id.usd10).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                helper.startPurchase(USD_10)
            }
        })
    }

    /**
     * Each ID is passed unchanged to startPurchase by its matching button.
     */
    companion object {
        const val USD_1 = "copper_level_donation"
        const val USD_5 = "silver_level_donation"
        const val USD_10 = "gold_level_donation"
    }
}
