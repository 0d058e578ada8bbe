package com.lantetor.navexplorer.adapter;

import android.content.Context;

import androidx.wear.widget.WearableLinearLayoutManager;

/**
 * The curved list's layout manager; callers give it a FileLayoutManager through setLayoutCallback.
 */
public class WrapWearableLinearLayoutManager extends WearableLinearLayoutManager {
    public WrapWearableLinearLayoutManager(Context context) {
        super(context);
    }
}
