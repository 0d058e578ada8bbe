/*
 * Wear file-list page for one folder. The caller sets the folder and the selection through
 * setDirectory and setSelectedFiles before the view is built, since onCreateView hands both to
 * FileAdapter.InitAdapter. A swipe away records the folder's parent as the last folder in
 * settings, drops the page from the activity's open-fragment list and removes it.
 */
package com.lantetor.navexplorer.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.wear.widget.SwipeDismissFrameLayout;
import androidx.wear.widget.WearableRecyclerView;

import com.lantetor.navexplorer.R;
import com.lantetor.navexplorer.activity.MainActivityWear;
import com.lantetor.navexplorer.adapter.FileAdapter;
import com.lantetor.navexplorer.model.WearSelectedFiles;
import com.lantetor.navexplorer.util.SettingsUtil;
import com.lantetor.navexplorerlibrary.NavFile;
import com.lantetor.navexplorerlibrary.NavFiles;

public class DismissibleExplorerFragment extends Fragment {

    private NavFile dir;
    private WearSelectedFiles selectedFiles;
    private FileAdapter fileAdapter;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_explorer_dismissible, container, false);

        // With the black theme setting on, the swipe layout's background is painted black.
        if(SettingsUtil.GetBlackTheme()) {
            SwipeDismissFrameLayout swipeDismissFrameLayout = view.findViewById(R.id.swipe_dismiss);
            swipeDismissFrameLayout.setBackgroundColor(Color.BLACK);
        }

        WearableRecyclerView mRecyclerView = view.findViewById(R.id.recycler);

        // Kept in a field so the activity can reach it through getFileAdapter.
        fileAdapter = FileAdapter.InitAdapter(getContext(), selectedFiles, mRecyclerView, dir);

        SwipeDismissFrameLayout swipeDismissFrameLayout = view.findViewById(R.id.swipe_dismiss);
        DismissibleExplorerFragment thisFragment = this;
        swipeDismissFrameLayout.addCallback(new SwipeDismissFrameLayout.Callback() {
            @Override
            public void onDismissed(SwipeDismissFrameLayout layout) {
                super.onDismissed(layout);

                // With no directory set, the last folder setting is left unchanged.
                if(dir != null){
                    String path = dir.getFile().getPath();
                    // Remembers the parent of the dismissed folder, for example
                    // "/sdcard/Music/Rock" gives "/sdcard/Music". A folder at the file system
                    // root, such as "/system", leaves the explorer's own start, storage.
                    SettingsUtil.SetLastFolder(path.lastIndexOf("/") > 0
                            ? path.substring(0, path.lastIndexOf("/")) : NavFiles.getExternalDirectory());
                }

                // A NullPointerException here, such as from a fragment with no activity, is only
                // logged.
                try {
                    ((MainActivityWear)getActivity()).getOpenFragments().remove(thisFragment);
                } catch (NullPointerException e){
                    e.printStackTrace();
                }
                // Hidden at once, because the removal commit runs later.
                swipeDismissFrameLayout.setVisibility(View.GONE);
                getActivity().getSupportFragmentManager().beginTransaction().remove(thisFragment).commitAllowingStateLoss();
            }
        });

        return view;
    }

    public void setDirectory(NavFile dir) {
        this.dir = dir;
    }

    public void setSelectedFiles(WearSelectedFiles selectedFiles) {
        this.selectedFiles = selectedFiles;
    }

    public NavFile getDir() {
        return dir;
    }

    public FileAdapter getFileAdapter() {
        return fileAdapter;
    }
}
