package com.lantetor.navexplorer.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.wear.widget.WearableRecyclerView;

import com.lantetor.navexplorer.R;
import com.lantetor.navexplorer.adapter.FileAdapter;
import com.lantetor.navexplorer.model.WearSelectedFiles;
import com.lantetor.navexplorer.util.SettingsUtil;
import com.lantetor.navexplorer.util.TransactionHelper;
import com.lantetor.navexplorerlibrary.NavFile;

import java.io.File;

public class ExplorerFragmentWear extends Fragment {

    private FileAdapter fileAdapter;
    private WearSelectedFiles selectedFiles;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_explorer_wear, container, false);

        final WearableRecyclerView recycler = rootView.findViewById(R.id.recycler);

        // setSelectedFiles must run before the view is created, since the adapter takes whatever
        // value is held here.
        fileAdapter = FileAdapter.InitAdapter(getContext(), selectedFiles, recycler);

        openLastFolder();
        return rootView;
    }

    public void setSelectedFiles(WearSelectedFiles selectedFiles) {
        this.selectedFiles = selectedFiles;
    }

    public FileAdapter getFileAdapter() {
        return fileAdapter;
    }

    private void openLastFolder() {
        String startingDir = SettingsUtil.GetLastFolder();
        if (!startingDir.equals(Environment.getExternalStorageDirectory().getPath())) {
            // Rebuilds the last folder one level at a time, stacking one fragment per level so
            // dismissing walks back up the path. For example, "<root>/Music/Rock" becomes
            // "/Music/Rock" and then "Music/Rock", which yields fragments for "<root>/Music" and
            // "<root>/Music/Rock". substring(1) drops the slash left after the root is removed.
            // A folder outside storage, such as "/system", is rebuilt from the file system root.
            String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
            String base = startingDir.startsWith(storage + "/") ? storage : "";
            String[] folders = startingDir.substring(base.length()).substring(1).split("/");
            StringBuilder path = new StringBuilder(base);
            for (String s : folders) {
                path.append("/").append(s);
                NavFile folder = NavFile.fromFile(new File(path.toString()));
                DismissibleExplorerFragment dismissibleExplorerFragment = new DismissibleExplorerFragment();
                dismissibleExplorerFragment.setDirectory(folder);
                dismissibleExplorerFragment.setSelectedFiles(selectedFiles);
                TransactionHelper.SlideIn(getContext(), dismissibleExplorerFragment);
            }
        }

    }

}
