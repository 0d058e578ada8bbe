/*
 * Shows the entries of one folder as rows of a wearable list and turns touches on them into
 * selection changes or into opening the entry. The constructor picks the folder, which defaults to
 * external storage, and updateFiles lists it on a background thread, then swaps the results into
 * the list on the UI thread and clears the loading flag. Until entries arrive, the list holds a
 * single loading row, and it holds a single empty row if the folder has none. Binding wires each
 * row to an icon click handler and a gesture listener, which read and change the shared
 * WearSelectedFiles and refresh the affected row. Audio, video and image rows get a round preview
 * over the type icon.
 */
package com.lantetor.navexplorer.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.widget.WearableRecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.stericson.RootTools.RootTools;
import com.lantetor.navexplorer.R;
import com.lantetor.navexplorer.activity.PackageInstaller;
import com.lantetor.navexplorer.fragment.DismissibleExplorerFragment;
import com.lantetor.navexplorer.fragment.DisplayImageFragment;
import com.lantetor.navexplorer.fragment.DisplayVideoFragment;
import com.lantetor.navexplorer.fragment.OpenWithFragment;
import com.lantetor.navexplorer.model.WearSelectedFiles;
import com.lantetor.navexplorer.util.SettingsUtil;
import com.lantetor.navexplorer.util.TransactionHelper;
import com.lantetor.navexplorerlibrary.App;
import com.lantetor.navexplorerlibrary.NavFile;
import com.lantetor.navexplorerlibrary.NavFiles;

import java.util.ArrayList;

import net.vrallev.android.cat.Cat;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder>
{
    /**
     * Placeholder view types: onCreateViewHolder and onBindViewHolder test for these values before
     * treating a type as one of the NavFiles file types.
     */
    private static final int VIEW_TYPE_NONE = 86;
    private static final int VIEW_TYPE_INTERNAL_STORAGE = 25;
    private static final int VIEW_TYPE_LOADING = 43;
    /**
     * Entries currently shown; after construction they are replaced only in the UI-thread step of
     * updateFiles, so positions read from it match what the list has been told.
     */
    private ArrayList<NavFile> files = new ArrayList<>();
    /**
     * Selection shared with the fragments opened from here; the icon click and the row highlight
     * check it for null.
     */
    private WearSelectedFiles selectedFiles;
    private Context context;
    private NavFile dir;
    /**
     * True from the start of a reload until its results are posted; while true and the list is
     * empty, the single row is the loading view.
     */
    private boolean loading = true;

    public FileAdapter(Context context, WearSelectedFiles selectedFiles, NavFile dir)
    {
        this.context = context;
        this.selectedFiles = selectedFiles;

        // A null folder means the external storage root; only a folder passed in is saved as the
        // last folder below, not the default.
        if(dir == null)
            this.dir = NavFile.fromFile(Environment.getExternalStorageDirectory());
        else
            this.dir = dir;

        // Logs the argument, so a defaulted folder logs as null.
        Cat.d("Got directory " + dir);

        if(dir != null)
        {
            SettingsUtil.SetLastFolder(dir.getFile().getAbsolutePath());
        }

        // Starts the background load, so the first layout sees one loading row.
        updateFiles();
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Placeholder layouts get no icon setup; any other type is treated as a file type.
        if(viewType == VIEW_TYPE_NONE)
        {
            return new FileAdapter.FileViewHolder(LayoutInflater.from(context).inflate(R.layout.view_none, parent, false));
        }

        if(viewType == VIEW_TYPE_LOADING)
        {
            return new FileAdapter.FileViewHolder(LayoutInflater.from(context).inflate(R.layout.view_loading, parent, false));
        }

        // File rows share one layout and the type icon is set once per holder, because
        // RecyclerView reuses a holder only for rows of the same view type, which here is the
        // file's type.
        View view = LayoutInflater.from(context).inflate(R.layout.view_file, parent, false);
        ImageView iconView = view.findViewById(R.id.file_type_icon);

        NavFiles.updateFileView(context, iconView, viewType);
        return new FileAdapter.FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position)
    {
        // Placeholder rows have no file and no child views to fill.
        if(holder.getItemViewType() == VIEW_TYPE_LOADING || holder.getItemViewType() == VIEW_TYPE_NONE)
            return;

        try
        {
            final NavFile file = files.get(position);

            View itemView = holder.itemView;
            itemView.setTag(file);
            FrameLayout frameLayout = itemView.findViewById(R.id.icon);
            // Tapping the icon area toggles selection, while a tap elsewhere on the row goes
            // through the gesture listener.
            frameLayout.setOnClickListener(v ->
            {
                // The position is read at click time rather than captured at bind, so it stays
                // right after inserts or removals; -1 means the holder has left the list.
                int clickedPosition = holder.getAdapterPosition();
                if(clickedPosition > -1)
                {
                    NavFile clickedFile = files.get(clickedPosition);
                    if(clickedFile != null)
                    {
                        if(selectedFiles != null)
                        {
                            if(selectedFiles.isFileSelected(clickedFile))
                            {
                                selectedFiles.removeFile(clickedFile);
                                this.notifyItemChanged(clickedPosition);
                            }
                            else
                            {
                                selectedFiles.addFile(clickedFile);
                                this.notifyItemChanged(clickedPosition);
                            }
                        }
                    }
                }
            });

            TextView title = itemView.findViewById(R.id.file_name);
            ImageView overlayImage = itemView.findViewById(R.id.overlay_image);
            LinearLayout ll = itemView.findViewById(R.id.background);

            if(file != null)
            {
                title.setText(file.getName());
            }

            // A new detector is built on each bind so that its listener holds the file this row
            // now shows.
            GestureDetectorCompat gestureRecognizer = new GestureDetectorCompat(context, new FileGestureListener(file));
            itemView.setOnTouchListener((v, event) ->
            {
                gestureRecognizer.onTouchEvent(event);
                gestureRecognizer.setIsLongpressEnabled(true);
                // Consuming every event keeps the row from handling touches itself, so taps and
                // long presses reach only the detector.
                return true;
            });

            if(file != null)
            {
                int type = NavFiles.getViewType(file);
                // Load an overlay preview for audio, video and image files
                switch (type)
                {
                    case NavFiles.VIEW_TYPE_AUDIO:
                        setToAlbumArt(overlayImage, file);
                        break;
                    case NavFiles.VIEW_TYPE_VIDEO:
                        setToVideo(overlayImage, file);
                        break;
                    case NavFiles.VIEW_TYPE_IMAGE:
                        setToImage(overlayImage, file);
                        break;
                }

                // The external storage root is titled as internal storage and tinted with the
                // alternative accent.
                if(file.getFile().getPath().equals(Environment.getExternalStorageDirectory().getPath()))
                {
                    Cat.d("Checking file " + file.getFile().getPath() + " against " +
                            Environment.getExternalStorageDirectory().getPath());

                    itemView.findViewById(R.id.file_type_icon).setBackgroundTintList(
                            context.getResources().getColorStateList(
                                    R.color.alternativeAccent, null));
                    title.setText(R.string.internal_storage);
                }
                else
                {
                    // The plain accent is set explicitly so that a recycled row which last showed
                    // the storage root does not keep its tint.
                    itemView.findViewById(R.id.file_type_icon).setBackgroundTintList(
                            context.getResources().getColorStateList(
                                    R.color.accent, null));
                }
            }

            // Highlights rows that are in the shared selection.
            if(selectedFiles != null && selectedFiles.isFileSelected(file))
            {
                ll.setBackgroundColor(context.getColor(R.color.primary));
            }
            else
            {
                // Clears a highlight left by a recycled row.
                ll.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        catch (NullPointerException e) { e.printStackTrace(); }
    }

    @Override
    public int getItemViewType(int position)
    {
        // With entries, each row's type comes from its file; with none, the one placeholder row
        // reports loading or none, depending on whether a load is still running.
        if(files.size() > 0)
            return NavFiles.getViewType(files.get(position));
        else if (loading)
            return VIEW_TYPE_LOADING;
        else
            return VIEW_TYPE_NONE;
    }

    @Override
    public int getItemCount()
    {
        // An empty list still yields one row, the placeholder, so a loading or empty message shows
        // instead of a blank list.
        if(files.size() > 0)
            return files.size();
        else
            return 1;
    }

    /**
     * Handles gestures for one row; it keeps the file the row held when it was bound, not a
     * position.
     */
    class FileGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        private NavFile file;
        private FileGestureListener(NavFile file)
        {
            super();
            this.file = file;
        }

        @Override
        public boolean onDown(MotionEvent event)
        {
            return true;
        }
        @Override
        public boolean onSingleTapUp(MotionEvent event)
        {
            try
            {
                // A tap on a selected entry only deselects it and does not open it.
                if(selectedFiles.isFileSelected(file))
                {
                    selectedFiles.removeFile(file);
                    // The refresh is skipped while loading, and when the file is no longer in the
                    // list, where indexOf would give -1.
                    if(files.contains(file) && !loading)
                        notifyItemChanged(files.indexOf(file));
                }
                else
                {
                    if(file.isDirectory())
                    {
                        // Folders open in a new explorer fragment given the same selection object,
                        // so picks made in subfolders land in the same set.
                        DismissibleExplorerFragment folderFragment = new DismissibleExplorerFragment();
                        folderFragment.setDirectory(file);
                        folderFragment.setSelectedFiles(selectedFiles);
                        TransactionHelper.SlideIn(context, folderFragment);
                    }
                    else
                    {
                        // A package archive is installed. Any other type does
                        // nothing on tap.
                        switch (NavFiles.getViewType(file))
                        {
                            // Audio opens the open-with fragment; image and video open viewer
                            // fragments.
                            case NavFiles.VIEW_TYPE_AUDIO:
                                OpenWithFragment openWithFragment = new OpenWithFragment();
                                openWithFragment.setFile(file);
                                TransactionHelper.SlideIn(context, openWithFragment);
                                break;
                            case NavFiles.VIEW_TYPE_IMAGE:
                                DisplayImageFragment imageFragment = new DisplayImageFragment();
                                imageFragment.setFile(file);
                                TransactionHelper.SlideIn(context, imageFragment);
                                break;
                            case NavFiles.VIEW_TYPE_VIDEO:
                                DisplayVideoFragment videoFragment = new DisplayVideoFragment();
                                videoFragment.setFile(file);
                                TransactionHelper.SlideIn(context, videoFragment);
                                break;
                            case NavFiles.VIEW_TYPE_APK:
                                // With root, installing goes through the app's PackageInstaller
                                // activity, given the absolute path; without root, the system is
                                // asked to view the file through a content URI.
                                if(RootTools.isRootAvailable())
                                {
                                    Cat.d("Has root");
                                    Intent intent = new Intent(context, PackageInstaller.class);
                                    intent.putExtra("com.lantetor.navexplorer.extra_directory", file.getFile().getAbsoluteFile().toString());
                                    // SINGLE_TOP with CLEAR_TOP reuses a PackageInstaller already
                                    // on the task's stack instead of stacking a second one.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(intent);
                                }
                                else
                                {
                                    try
                                    {
                                        // The authority must match a FileProvider declared as the
                                        // package name plus .provider; getUriForFile throws
                                        // IllegalArgumentException for a file outside that
                                        // provider's configured paths, and the read grant lets the
                                        // receiving app open the URI.
                                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                                .setDataAndType(FileProvider.getUriForFile(
                                                        context,
                                                        context.getApplicationContext().getPackageName() + ".provider",
                                                        file.getFile()),
                                                        "application/vnd.android.package-archive")
                                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        context.startActivity(intent);
                                        // The hint is shown after a successful start as well as on
                                        // failure.
                                        Toast
                                                .makeText(App.getAppContext(), "Package installer may not be available. Try with root.",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    catch(IllegalArgumentException | ActivityNotFoundException e)
                                    {
                                        // Reached when the file has no content URI or no app
                                        // handles the intent; the error is logged and the hint
                                        // shown.
                                        e.printStackTrace();
                                        Toast
                                                .makeText(App.getAppContext(), "Package installer may not be available. Try with root.",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }

                                Cat.d("Starting prompt");
                                break;
                        }
                    }
                }
            }
            catch (NullPointerException e) { e.printStackTrace(); }

            // Every tap is reported as handled, including taps that ended in a caught exception.
            return true;
        }
        @Override
        public void onLongPress(MotionEvent e)
        {
            // A long press only adds the file, so pressing a selected entry leaves it selected.
            selectedFiles.addFile(file);
            if(files.contains(file) && !loading)
                notifyItemChanged(files.indexOf(file));
            super.onLongPress(e);
        }
    }

    static class FileViewHolder extends RecyclerView.ViewHolder
    {
        FileViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    /**
     * May be called again to reload, and each call starts its own thread and posts its own result,
     * so the last post to reach the UI thread wins; context must be an Activity, since the result
     * is posted with runOnUiThread.
     */
    public void updateFiles()
    {
        // Set before the thread starts, so until results are posted the tap and long-press
        // handlers skip row refreshes.
        loading = true;
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                // Runs the listing at the high urgent-display thread priority.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
                // The shown list is only changed on the UI thread, below, with the adapter told.
                ArrayList<NavFile> list = NavFiles.fetchList(context, dir);
                Cat.d("Got " + list.size() + " files");
                ((Activity) context).runOnUiThread(() ->
                {
                    files.clear();
                    files.addAll(list);
                    // For the external storage root, the system root directory from
                    // Environment.getRootDirectory is put first in the list.
                    if(dir.getFile().getPath().equals(Environment.getExternalStorageDirectory().getPath()))
                    {
                        NavFile internal = NavFile.fromFile(Environment.getRootDirectory());
                        files.add(0, internal);
                    }
                    // Cleared only after files is filled, so getItemViewType cannot report an
                    // empty folder while results are still being applied.
                    loading = false;
                    notifyDataSetChanged();
                });
            }
        };
        thread.start();
    }

    /**
     * Uses the external storage root as the folder.
     */
    public static FileAdapter InitAdapter(Context context, WearSelectedFiles selectedFiles, WearableRecyclerView recyclerView)
    {
        return InitAdapter(context, selectedFiles, recyclerView, null);
    }

    /**
     * Sets up a list with a wrapping linear layout manager that uses FileLayoutManager as its
     * curving callback, then attaches a new adapter whose constructor has already started loading.
     */
    public static FileAdapter InitAdapter(Context context, WearSelectedFiles selectedFiles, WearableRecyclerView recyclerView, NavFile dir)
    {
        WrapWearableLinearLayoutManager llm = new WrapWearableLinearLayoutManager(context);
        llm.setLayoutCallback(new FileLayoutManager(context));
        recyclerView.setLayoutManager(llm);
        FileAdapter adapter = new FileAdapter(context, selectedFiles, dir);
        recyclerView.setAdapter(adapter);

        return adapter;
    }

    /**
     * Looks the file up in the MediaStore audio table by path and, for the first match, loads the
     * cover of its album.
     */
    private void setToAlbumArt(ImageView overlayImage, NavFile file)
    {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ALBUM_ID
        };
        String selection = MediaStore.Audio.Media.DATA + "=? ";
        // The DATA column holds the file's path.
        String[] selectionArgs = { file.getParsedUri().getPath() };
        Cursor songCursor = context.getContentResolver().query(uri,
                projection,
                selection,
                selectionArgs,
                null);

        // If there is no match or the query fails, nothing is loaded into the overlay.
        if(songCursor != null && songCursor.moveToFirst())
        {
            int albumIdColumn = songCursor
                    .getColumnIndex
                            (MediaStore.Audio.AudioColumns.ALBUM_ID);

            long albumId = songCursor.getLong(albumIdColumn);

            Uri sArtworkUri = Uri
                    .parse("content://media/external/audio/albumart");

            Uri albumArtUri = ContentUris
                    .withAppendedId(sArtworkUri, albumId);

            Cat.d("AudioCoverImgUri = " + albumArtUri.toString());
            // The preview is cropped to a circle 28 px larger than icon_size, so a 48 px icon
            // gives 76 px.
            Glide.with(context)
                    .load(albumArtUri)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().override(context.getResources().getDimensionPixelSize(R.dimen.icon_size) + 28).circleCrop())
                    .into(overlayImage);
        }

        // The cursor is closed whether or not a row was found.
        if(songCursor != null)
            songCursor.close();
    }

    private void setToImage(ImageView overlayImage, NavFile file)
    {
        try
        {
            // Same circular preview as the album art, loaded straight from the file's URI.
            Glide.with(context)
                    .load(file.getUri())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().override(context.getResources().getDimensionPixelSize(R.dimen.icon_size) + 28).circleCrop())
                    .into(overlayImage);
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    private void setToVideo(ImageView overlayImage, NavFile file)
    {
        try
        {
            // The thumbnail is made synchronously on the binding thread, at micro size, before
            // Glide receives it.
            Glide.with(context)
                    .load(ThumbnailUtils.createVideoThumbnail(file.getFile().getPath(), MediaStore.Video.Thumbnails.MICRO_KIND))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().override(context.getResources().getDimensionPixelSize(R.dimen.icon_size) + 28).circleCrop())
                    .into(overlayImage);
        }
        catch (NullPointerException e) { e.printStackTrace(); }
    }
}
