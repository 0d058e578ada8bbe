/*
 * Shrinks each list row by how far its center lies from the vertical center of the list, after the
 * inherited curving layout has placed it.
 */
package com.lantetor.navexplorer.adapter;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.widget.CurvingLayoutCallback;

public class FileLayoutManager extends CurvingLayoutCallback
{
    /**
     * Caps the distance, so rows never scale below 1 - 0.7 / 1.75 = 0.6.
     */
    private static final float MAX_ICON_PROGRESS = 0.7f;
    /**
     * Set to the parent on each layout pass.
     */
    RecyclerView recyclerView;

    public FileLayoutManager(Context context)
    {
        super(context);
    }

    @Override
    public void adjustAnchorOffsetXY(View child, float[] offsets)
    {
        super.adjustAnchorOffsetXY(child, offsets);
    }

    @Override
    public void onLayoutFinished(View child, RecyclerView parent)
    {
        super.onLayoutFinished(child, parent);
        recyclerView = parent;

        // Child center as ratio of the parent height.
        float centerOffset = ((child.getHeight() / 2.0f) / recyclerView.getHeight());

        float yRelativeToCenterOffset = (child.getY() / recyclerView.getHeight()) + centerOffset;
        float progressToCenter = Math.abs(0.5f - yRelativeToCenterOffset);
        progressToCenter = Math.min(progressToCenter, MAX_ICON_PROGRESS);

        // Example: in a 400 px list, a 100 px row at y 0 has center 0.125, distance 0.375 and
        // scale 1 - 0.375 / 1.75 ≈ 0.79, while a centered row gets 1.
        float scale = 1 - progressToCenter / 1.75f;

        child.setScaleX(scale);
        child.setScaleY(scale);
    }
}
