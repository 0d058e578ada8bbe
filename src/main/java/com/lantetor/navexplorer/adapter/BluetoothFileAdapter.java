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
import com.lantetor.navexplorer.service.BluetoothService;
import com.lantetor.navexplorerlibrary.App;
import com.lantetor.navexplorerlibrary.BluetoothFile;
import com.lantetor.navexplorerlibrary.NavFiles;

import java.io.File;
import java.util.ArrayList;

import net.vrallev.android.cat.Cat;

public class BluetoothFileAdapter extends RecyclerView.Adapter<BluetoothFileAdapter.FileViewHolder> {

    /**
     * Static, so the current path and listing outlive any one adapter; a new adapter reopens the
     * last directory. An empty string means the internal storage root.
     */
    private static String dir;
    private static ArrayList<BluetoothFile> files;
    private SelectedFiles selectedFiles;
    private ProgressBar listProgressBar;
    private LinearLayout directoryList;
    private Context context;
    private boolean registeredListReceiver;

    static {
        files = new ArrayList<>();
        dir = "";
    }

    public BluetoothFileAdapter(Context context, SelectedFiles selectedFiles, LinearLayout directoryList,
                                ProgressBar listProgressBar) {
        this.context = context;
        this.selectedFiles = selectedFiles;
        this.directoryList = directoryList;
        this.listProgressBar = listProgressBar;

        // Starts an asynchronous listing; the displayed list changes only when filesReceiver gets
        // the reply broadcast.
        listFiles(dir);
    }

    @Override
    public BluetoothFileAdapter.FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.view_file, parent, false);

        ImageView fileIcon = view.findViewById(R.id.file_type_icon);
        NavFiles.updateFileView(context, fileIcon, viewType);

        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FileViewHolder holder, int position) {
        BluetoothFile file = files.get(position);
        final View itemView = holder.itemView;

        FrameLayout layout = itemView.findViewById(R.id.icon);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time, because the holder may have been rebound to a
                // different row since this listener was set.
                int adapterPosition = holder.getAdapterPosition();
                Cat.d("Got click at index " + adapterPosition);
                if (adapterPosition == RecyclerView.NO_POSITION) return;

                BluetoothFile file = files.get(adapterPosition);
                if (selectedFiles.isFileSelected(file)) {
                    selectedFiles.removeFile(file);
                    notifyItemChanged(adapterPosition);
                } else {
                    selectedFiles.addFile(file);
                    notifyItemChanged(adapterPosition);
                }
            }
        });
        // Set the content description of the icon
        if (selectedFiles.isFileSelected(file)) {
            layout.setContentDescription(App.getAppContext().getString(R.string.remove_from_selection));
        } else {
            layout.setContentDescription(App.getAppContext().getString(R.string.add_to_selection));
        }

        // Set file name
        TextView text = itemView.findViewById(R.id.file_name);
        text.setText(file.getName());

        // Set gesture listener
        final GestureDetectorCompat gestureDetectorCompat = new GestureDetectorCompat(context,
                new FileGestureListener(file));
        // Pass the touch events on to the gesture detector
        itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes every touch, so taps and long presses reach the item
                // only through the gesture detector.
                gestureDetectorCompat.onTouchEvent(motionEvent);
                gestureDetectorCompat.setIsLongpressEnabled(true);
                return true;
            }
        });

        // Highlight the item if it is selected
        LinearLayout layoutBackground = itemView.findViewById(R.id.background);
        if (selectedFiles.isFileSelected(file)) {
            layoutBackground.setBackgroundColor(context.getResources().getColor(R.color.selected));
        } else {
            layoutBackground.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public int getItemViewType(int position) {
        try {
            BluetoothFile file = files.get(position);
            return NavFiles.getViewType(file);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        // Falls back to a plain file's view type when the entry cannot be typed.
        return NavFiles.VIEW_TYPE_FILE;
    }

    /**
     * Gets the currently selected directory.
     */
    public BluetoothFile getCurrentDirectory() {
        // Builds a fresh object on each call from the current path, with the fixed name "name".
        return new BluetoothFile("name", dir, true);
    }

    /**
     * Sets the current directory to the directory given and lists all files in it.
     *
     * @param dir The directory to set the current directory to
     */
    public void setCurrentDirectory(String dir) {
        BluetoothFileAdapter.dir = dir;
        updateDirectoryContents();
    }

    /**
     * Gets the list of files currently being displayed.
     */
    public ArrayList<BluetoothFile> getFiles() {
        return files;
    }

    /**
     * Updates the files list to be the files in the provided directory.
     *
     * @param path The path to the directory containing the files to list
     */
    private void listFiles(String path) {
        // Create an intent
        Intent listIntent = new Intent(App.getAppContext(), BluetoothService.class);

        // Set the action to listing
        listIntent.setAction(BluetoothService.ACTION_LIST);

        // Add the directory to list
        Cat.d("Listing directory " + path);
        // The receiver is registered before the service starts so that a fast reply broadcast is
        // not missed.
        listIntent.putExtra(BluetoothService.EXTRA_DIRECTORY, path);

        // Register the receiver which receives the list of files
        registerFilesReceiver();

        // Start the service
        context.startService(listIntent);
        // Hidden again only when a listing arrives with files.
        listProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    // Updates file list
    public void updateDirectoryContents() {
        listFiles(dir);
    }

    private void registerFilesReceiver() {
        // The flag keeps the receiver from being registered twice, and keeps
        // unregisterFilesReceiver from unregistering a receiver that is not registered, which
        // Android rejects with an exception.
        if (!registeredListReceiver) {
            registeredListReceiver = true;

            IntentFilter newFilter = new IntentFilter(BluetoothService.BROADCAST_LIST);
            if (context != null) {
                context.registerReceiver(filesReceiver, newFilter);
            }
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
            // Unregisters at once, so each listFiles call accepts exactly one reply broadcast.
            unregisterFilesReceiver();

            // Update the breadcrumbs
            updateDirectoryView();

            // Extract the files from the intent
            ArrayList<BluetoothFile> newFiles =
                    intent.getParcelableArrayListExtra(BluetoothService.EXTRA_FILES);

            // If there are no files, redirect to connect to a new device
            if (newFiles == null) {
                // A missing file list is treated as a lost connection. This assumes the adapter
                // was created with a MainActivity context.
                files = new ArrayList<>();
                notifyDataSetChanged();
                listProgressBar.setVisibility(View.GONE);
                ((MainActivity) context).getExplorerFragment().bluetoothConnect();

                Toast.makeText(context, R.string.lost_connection, Toast.LENGTH_SHORT).show();
            } else {
                files = newFiles;

                // Update the directory view and item list
                updateDirectoryView();
                notifyDataSetChanged();

                // Hide the progress bar
                listProgressBar.setVisibility(View.GONE);
            }
        }
    };

    private void updateDirectoryView() {
        // The breadcrumb bar is rebuilt from scratch from dir each time.
        directoryList.removeAllViews();

        String currentDir = dir;
        String internalStorage = context.getResources().getString(R.string.internal_storage);

        // Add on click and tags to list
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        inflater.inflate(R.layout.view_directory, directoryList);
        // The root crumb keeps a null tag; OnDirectoryClick reads null as "go to the root".
        View internalStorageView = directoryList.getChildAt(0);
        internalStorageView.setTag(null);
        internalStorageView.setOnClickListener(new OnDirectoryClick(this));
        TextView textView = internalStorageView.findViewById(R.id.dir);
        textView.setText(internalStorage);

        // Add breadcrumbs for the other folders
        if (currentDir != null && currentDir.length() > 0) {
            String[] breadcrumbs = currentDir.split(File.separator);
            int end = 0;

            for (int i = 0; i < breadcrumbs.length; i++) {
                String name = breadcrumbs[i];
                if (name.isEmpty()) continue;

                // Inflate the view to add the breadcrumb to the parent
                inflater = ((Activity) context).getLayoutInflater();
                inflater.inflate(R.layout.view_directory, directoryList);

                // Get the newly-added item to set its on click listener
                View item = directoryList.getChildAt(directoryList.getChildCount() - 1);
                // Each crumb is tagged with the path up to and including its own name. For
                // example, with dir "/Music/Rock", the "Music" crumb gets "/Music" and the "Rock"
                // crumb gets "/Music/Rock". Each name is searched after the one before it, so a
                // name that occurs earlier in the path maps to its own place.
                end = dir.indexOf(name, end) + name.length();
                item.setTag(dir.substring(0, end));
                textView = item.findViewById(R.id.dir);
                textView.setText(name);

                // Only the deepest crumb drops its chevron, since nothing follows it.
                if (i == breadcrumbs.length - 1) {
                    // It is the last item, so remove the chevron
                    ImageView image = item.findViewById(R.id.chevron_right);
                    image.setVisibility(View.GONE);
                }

                item.setOnClickListener(new OnDirectoryClick(this));
            }
        } else {
            // No sub-folders, so only the internal storage is being shown
            ImageView image = internalStorageView.findViewById(R.id.chevron_right);
            image.setVisibility(View.GONE);
        }

        // Always hide the chevron of the internal storage item
        ImageView image = internalStorageView.findViewById(R.id.chevron_right);
        image.setVisibility(View.GONE);
    }

    static class FileViewHolder extends RecyclerView.ViewHolder {

        public FileViewHolder(View itemView) {
            super(itemView);
        }
    }

    /* package */
    class FileGestureListener extends GestureDetector.SimpleOnGestureListener {
        // Selected file
        private BluetoothFile file;

        private FileGestureListener(BluetoothFile file) {
            this.file = file;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Claims the down event so the detector treats the rest of the gesture as handled.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // if the file is already selected, deselect it, otherwise open it
            if (selectedFiles.isFileSelected(file)) {
                selectedFiles.removeFile(file);
                notifyItemChanged(files.indexOf(file));
            } else {
                if (file.isDirectory()) {
                    // Mobile listening is switched off before moving to another directory, here
                    // and in OnDirectoryClick.
                    selectedFiles.setMobileListening(false);

                    // A name that already contains a slash is appended as it is; otherwise a
                    // separator is added. For example, "/Music" plus "Rock" gives "/Music/Rock".
                    if (file.getName().contains("/")) {
                        dir += file.getName();
                    } else {
                        dir += "/" + file.getName();
                    }

                    listFiles(dir);
                } else {
                    // Open the file
                    selectedFiles.openFile(file);
                }
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Add the selected file to the selected list
            selectedFiles.addFile(file);
            notifyItemChanged(files.indexOf(file));
            super.onLongPress(e);
        }
    }

    /**
     * Static nested class, so it reaches the adapter through an explicit reference and sets the
     * shared static dir.
     */
    private static class OnDirectoryClick implements View.OnClickListener {
        private BluetoothFileAdapter adapter;

        private OnDirectoryClick(BluetoothFileAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onClick(View view) {
            adapter.selectedFiles.setMobileListening(false);
            // A tagged crumb jumps to its stored path. The untagged root crumb resets dir to the
            // empty root path.
            if (view.getTag() != null) {
                dir = view.getTag().toString();
                adapter.listFiles(dir);
            } else {
                dir = "";
            }
            adapter.listFiles(dir);
        }
    }
}
