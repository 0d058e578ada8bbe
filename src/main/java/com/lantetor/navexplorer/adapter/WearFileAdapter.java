/*
 * Lists a remote directory by starting FTPService with a list request and waiting for its files
 * broadcast, then shows the returned NavFTP items in a RecyclerView above a breadcrumb row. The
 * file list and the current directory are static, so every adapter instance shares them and they
 * outlive any one adapter. Each listing registers the receiver at most once, and the first reply
 * unregisters it. That reply replaces the list and directory, hands the list to SelectedFiles,
 * rebuilds the breadcrumbs and hides the progress bar. A null list is treated as a lost
 * connection. Taps, long presses and icon clicks toggle selection, enter directories or open
 * files.
 */
package com.lantetor.navexplorer.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lantetor.navexplorer.R;
import com.lantetor.navexplorer.activity.MainActivity;
import com.lantetor.navexplorer.model.SelectedFiles;
import com.lantetor.navexplorer.service.FTPService;
import com.lantetor.navexplorerlibrary.App;
import com.lantetor.navexplorerlibrary.NavFTP;
import com.lantetor.navexplorerlibrary.NavFiles;

import java.io.File;
import java.util.ArrayList;

import net.vrallev.android.cat.Cat;

public class WearFileAdapter extends RecyclerView.Adapter<WearFileAdapter.FileViewHolder> {
    /**
     * Replaced wholesale by each files broadcast, so a list returned by getFiles earlier is no
     * longer the one shown.
     */
    private static ArrayList<NavFTP> files = new ArrayList<>();
    private Context context;
    /**
     * Current remote path, "" at the root, built as "/"-joined segments such as "/Music/Rock".
     */
    private static String dir = "";

    private LinearLayout directoryList;
    private SelectedFiles selectedFiles;
    private ProgressBar listProgressBar;

    /**
     * Guards both register and unregister so each runs only once per listing; unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    private boolean registeredListReceiver;

    /**
     * Bound to one file at bind time, so each bind needs a new listener.
     */
    class FileGestureListener extends GestureDetector.SimpleOnGestureListener {
        private NavFTP file;

        private FileGestureListener(NavFTP file) {
            this.file = file;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // GestureDetector only goes on to report taps and long presses for a gesture whose
            // down event was accepted.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Long press only adds to the selection; it never removes.
            selectedFiles.addFile(file);
            notifyItemChanged(files.indexOf(file));
            super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap on a selected item deselects it rather than opening or entering it.
            if (selectedFiles.isFileSelected(file)) {
                selectedFiles.removeFile(file);
                notifyItemChanged(files.indexOf(file));
            } else {
                if (file.isDirectory()) {
                    selectedFiles.setMobileListening(false);
                    // With dir "/a", a name "b" gives "/a/b" and a name "/b" gives "/a/b" as well.
                    if (file.getName().contains("/"))
                        dir += file.getName();
                    else
                        dir += "/" + file.getName();
                    // The listing is asynchronous; the old items stay on screen until the
                    // broadcast arrives.
                    listFiles(dir);
                } else
                    selectedFiles.openFile(file);
            }

            return true;
        }
    }

    private View.OnClickListener quickSelectionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Cat.d("Got click");
            NavFTP file = (NavFTP) v.getTag();
            if (selectedFiles.isFileSelected(file)) {
                selectedFiles.removeFile(file);
                notifyItemChanged(files.indexOf(file));
            } else {
                selectedFiles.addFile(file);
                notifyItemChanged(files.indexOf(file));
            }
        }
    };

    public WearFileAdapter(Context context, SelectedFiles selectedFiles,
                           LinearLayout directoryList, ProgressBar listProgressBar) {
        this.context = context;
        this.selectedFiles = selectedFiles;
        this.directoryList = directoryList;
        this.listProgressBar = listProgressBar;
        // A new adapter lists the static dir at once, so it resumes at the last directory shown.
        listFiles(dir);
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.view_file, parent, false);
        ImageView fileIcon = v.findViewById(R.id.file_type_icon);
        // Holders are only reused for the same view type, so the icon can be fixed here once
        // rather than on every bind.
        NavFiles.updateFileView(context, fileIcon, viewType);
        return new FileViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final FileViewHolder holder, int position) {
        final NavFTP file = files.get(position);
        View v = holder.itemView;
        TextView fileName = v.findViewById(R.id.file_name);
        fileName.setText(file.getName());
        LinearLayout description = v.findViewById(R.id.description);
        FrameLayout icon = v.findViewById(R.id.icon);

        icon.setOnClickListener(view -> {
            // The position is read at click time because the bound position can be stale;
            // NO_POSITION during a pending layout is ignored.
            int clickedPosition = holder.getAdapterPosition();
            Cat.d("Got click at index " + clickedPosition);
            if (clickedPosition == RecyclerView.NO_POSITION) return;
            NavFTP clickedFile = files.get(clickedPosition);
            if (selectedFiles.isFileSelected(clickedFile)) {
                selectedFiles.removeFile(clickedFile);
                notifyItemChanged(clickedPosition);
            } else {
                selectedFiles.addFile(clickedFile);
                notifyItemChanged(clickedPosition);
            }
        });

        if (selectedFiles.isFileSelected(file))
            icon.setContentDescription(App.getAppContext().getString(R.string.remove_from_selection));
        else
            icon.setContentDescription(App.getAppContext().getString(R.string.add_to_selection));

        // The detector is rebuilt on each bind so its listener refers to the file now at this
        // position.
        final GestureDetectorCompat detector = new GestureDetectorCompat(context, new FileGestureListener(file));
        description.setOnTouchListener((v1, event) -> {
            detector.onTouchEvent(event);
            detector.setIsLongpressEnabled(true);
            return true;
        });

        LinearLayout itemBackground = v.findViewById(R.id.background);
        // Selection changes redraw through notifyItemChanged, which runs this bind again and
        // updates the background.
        if (selectedFiles.isFileSelected(file))
            itemBackground.setBackgroundColor(context.getResources().getColor(R.color.selected));
        else
            itemBackground.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public int getItemViewType(int position) {
        try {
            // A plain file's view type is returned when the element is not a NavFTP.
            return NavFiles.getViewType(files.get(position));
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return NavFiles.VIEW_TYPE_FILE;
    }

    public ArrayList<NavFTP> getFiles() {
        return files;
    }

    /**
     * The receiver is registered before the service starts so the reply cannot arrive unheard.
     * startService throws IllegalStateException when the app may not start services, for example
     * from the background on newer Android. In that case the spinner is not shown and the receiver
     * stays registered.
     */
    private void listFiles(String dir) {
        Intent listIntent = new Intent(context, FTPService.class);
        listIntent.setAction(FTPService.ACTION_LIST);
        Cat.d("Listing directory " + dir);
        listIntent.putExtra(FTPService.EXTRA_DIRECTORY, dir);
        registerFilesReceiver();
        try {
            context.startService(listIntent);
            listProgressBar.setVisibility(View.VISIBLE);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * "/Music/Rock" gives "/Music", "/Music" gives "", and "" has no "/" so it gives null.
     */
    public String getParentDir() {
        if (dir.contains("/")) {
            return dir.substring(0, dir.lastIndexOf("/"));
        }

        return null;
    }

    public String getCurrentDirectory() {
        return dir;
    }

    /**
     * The directory set here is replaced by whatever directory the service reports back.
     */
    public void setCurrentDirectory(String dir) {
        WearFileAdapter.dir = dir;
        updateDirectoryContents();
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    static class FileViewHolder extends RecyclerView.ViewHolder {
        FileViewHolder(View itemView) {
            super(itemView);
        }
    }

    public void updateDirectoryContents() {
        listFiles(dir);
    }

    private void registerFilesReceiver() {
        if (!registeredListReceiver) {
            registeredListReceiver = true;
            IntentFilter filter = new IntentFilter(FTPService.BROADCAST_FILES);
            context.registerReceiver(filesReceiver, filter);
        }
    }

    public void unregisterFilesReceiver() {
        if (registeredListReceiver) {
            context.unregisterReceiver(filesReceiver);
            registeredListReceiver = false;
        }
    }

    private BroadcastReceiver filesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering first means only one reply is handled per listing request.
            unregisterFilesReceiver();
            // This first redraw uses the directory held before the reply; the later call redraws
            // with the reported one.
            updateDirectoryView();
            files = (ArrayList<NavFTP>) intent.getSerializableExtra(FTPService.EXTRA_FILES);
            if (files != null) {
                // The directory comes from the reply, not from the request, so the list and the
                // breadcrumbs stay in step.
                dir = intent.getStringExtra(FTPService.EXTRA_DIRECTORY);
                selectedFiles.replaceWithPreExisting(files);
                updateDirectoryView();
                notifyDataSetChanged();
                listProgressBar.setVisibility(View.GONE);
            } else {
                // The list is reset to empty rather than left null, because getItemCount and bind
                // read it directly.
                files = new ArrayList<>();
                notifyDataSetChanged();
                listProgressBar.setVisibility(View.GONE);
                ((MainActivity) context).getExplorerFragment().sendAddressRequest();
                Toast.makeText(context, R.string.lost_connection, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Always rebuilds all crumbs from scratch: first a root crumb, then one per non-empty path
     * segment.
     */
    private void updateDirectoryView() {
        directoryList.removeAllViews();

        String currentDirectory = dir;
        String internalStorage = context.getResources().getString(R.string.internal_storage);

        ((Activity) context).getLayoutInflater().inflate(R.layout.view_directory, directoryList);
        View view = directoryList.getChildAt(0);
        // A null tag marks the root crumb; OnDirectoryClick lists "" for it.
        view.setTag(null);
        view.setOnClickListener(new OnDirectoryClick(this));

        ((TextView) view.findViewById(R.id.dir)).setText(internalStorage);
        if (currentDirectory != null && currentDirectory.length() > 0) {
            // "/Music/Rock" splits into "", "Music", "Rock"; the empty piece makes no crumb, so
            // the tags are "/Music" and "/Music/Rock". "Music" is found at 1 ending at 6, and
            // "Rock" from 6 at 7 ending at 11.
            String[] directories = currentDirectory.split(File.separator);
            int end = 0;
            for (int i = 0; i < directories.length; i++) {
                String dir = directories[i];
                if (dir.isEmpty()) continue;
                ((Activity) context).getLayoutInflater().inflate(R.layout.view_directory, directoryList);
                View dirView = directoryList.getChildAt(directoryList.getChildCount() - 1);
                // Search after the previous segment so a name that also occurs earlier in the path maps to its own position
                end = WearFileAdapter.dir.indexOf(dir, end) + dir.length();
                dirView.setTag(WearFileAdapter.dir.substring(0, end));
                ((TextView) dirView.findViewById(R.id.dir)).setText(dir);
                // The last segment is the current directory, so it gets no chevron.
                if (i == directories.length - 1)
                    dirView.findViewById(R.id.chevron_right).setVisibility(View.GONE);
                dirView.setOnClickListener(new OnDirectoryClick(this));
            }
        } else
            view.findViewById(R.id.chevron_right).setVisibility(View.GONE);
        view.findViewById(R.id.chevron_right).setVisibility(View.GONE);
    }

    /**
     * Static so it holds only the adapter reference it is given, through which it reaches the
     * adapter's private fields and methods.
     */
    private static class OnDirectoryClick implements View.OnClickListener {
        private WearFileAdapter adapter;

        private OnDirectoryClick(WearFileAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {
            adapter.selectedFiles.setMobileListening(false);
            // A crumb's tag is the path prefix up to and including its segment.
            if (v.getTag() != null) {
                dir = v.getTag().toString();
                adapter.listFiles(dir);
            } else {
                dir = "";
            }
            adapter.listFiles(dir);
        }
    }
}
