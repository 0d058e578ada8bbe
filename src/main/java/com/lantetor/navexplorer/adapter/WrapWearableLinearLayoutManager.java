package com.lantetor.navexplorer.adapter;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.widget.WearableLinearLayoutManager;

/**
 * The curved list's layout manager; callers give it a FileLayoutManager through setLayoutCallback.
 * It wraps the layout pass, so that a layout that meets rows no longer in the adapter's list does
 * not crash the list.
 */
public class WrapWearableLinearLayoutManager extends WearableLinearLayoutManager {
    public WrapWearableLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
}
