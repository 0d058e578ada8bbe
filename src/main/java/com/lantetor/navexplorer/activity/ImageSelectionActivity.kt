/*
 * Lists every image from ImageHelper in a wearable list and lets the user pick one. The launching
 * intent's complication ID goes to ImageAdapter, and a missing extra becomes -1. When a real ID is
 * present, the adapter stores the pick, sets RESULT_OK and finishes the activity. Otherwise
 * tapping a row just closes the picker.
 */
package com.lantetor.navexplorer.activity

import android.app.Activity
import android.os.Bundle
import android.support.wearable.activity.WearableActivity
import androidx.wear.widget.WearableRecyclerView
import com.lantetor.navexplorer.R
import com.lantetor.navexplorer.adapter.FileLayoutManager
import com.lantetor.navexplorer.adapter.ImageAdapter
import com.lantetor.navexplorer.adapter.WrapWearableLinearLayoutManager
import com.lantetor.navexplorer.util.ImageHelper

// Activity to select a photo
class ImageSelectionActivity : WearableActivity() {

    // create the activity
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_explorer_wear)

        // set the adapter with all images
        val imageAdapter = ImageAdapter(this, ImageHelper.getAllImages(),
                intent.getIntExtra("android.support.wearable.complications.EXTRA_CONFIG_COMPLICATION_ID", -1))

        // initialize the wear recycler view
        val recyclerView = findViewById<WearableRecyclerView>(R.id.recycler)
        // The wrapping linear manager gets a FileLayoutManager as its layout callback. It is
        // attached to the list before the adapter, so the first layout pass already uses it.
        val layoutManager = WrapWearableLinearLayoutManager(this)
        layoutManager.setLayoutCallback(FileLayoutManager(this))
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = imageAdapter
    }

    override fun onDestroy() {
        // This runs on every teardown, including after the adapter has already set RESULT_OK and
        // called finish.
        setResult(Activity.RESULT_CANCELED)
        super.onDestroy()
    }

}
