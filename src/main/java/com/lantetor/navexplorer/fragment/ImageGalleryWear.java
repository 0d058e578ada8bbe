/*
 * Shows every image that ImageHelper returns as a scrolling list on a wearable recycler.
 */
package com.lantetor.navexplorer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.wear.widget.WearableRecyclerView;

import com.lantetor.navexplorer.R;
import com.lantetor.navexplorer.adapter.FileLayoutManager;
import com.lantetor.navexplorer.adapter.ImageAdapter;
import com.lantetor.navexplorer.adapter.WrapWearableLinearLayoutManager;
import com.lantetor.navexplorer.util.ImageHelper;

public class ImageGalleryWear extends Fragment {

    private ImageAdapter imageAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the explorer's layout, so the gallery needs only the recycler it contains.
        final View rootView = inflater.inflate(R.layout.fragment_explorer_wear, container, false);

        final WearableRecyclerView recycler = rootView.findViewById(R.id.recycler);

        // The image list is fetched once, at view creation; newer images appear only when the view
        // is built again.
        imageAdapter = new ImageAdapter(getContext(), ImageHelper.INSTANCE.getAllImages(), -1);

        final WrapWearableLinearLayoutManager layoutManager = new WrapWearableLinearLayoutManager(getContext());
        layoutManager.setLayoutCallback(
                new FileLayoutManager(getContext()));
        recycler.setLayoutManager(layoutManager);

        recycler.setAdapter(imageAdapter);

        return rootView;
    }


}
