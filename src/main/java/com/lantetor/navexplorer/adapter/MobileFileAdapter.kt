/*
 * Lists one directory's files in a RecyclerView and draws a breadcrumb bar of its ancestors into
 * directoryList. updateFiles fetches the entries for currentDirectory and adds a shortcut between
 * the storage root and /system. It then posts the row refresh and the breadcrumb rebuild to the UI
 * thread. Tapping a row enters a folder by setting currentDirectory and calling updateFiles, or
 * opens a file. Long presses and icon taps change the shared SelectedFiles, which also decides
 * each row's highlight. Breadcrumb views carry their NavFile in the view tag, and OnDirectoryClick
 * reads it back.
 */
package com.lantetor.navexplorer.adapter

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.lantetor.navexplorer.R
import com.lantetor.navexplorer.model.SelectedFiles
import com.lantetor.navexplorer.util.SettingsUtil
import com.lantetor.navexplorerlibrary.App
import com.lantetor.navexplorerlibrary.NavFile
import com.lantetor.navexplorerlibrary.NavFiles

import java.io.File

import net.vrallev.android.cat.Cat

class MobileFileAdapter(private val context: Context, private val directoryList: LinearLayout, private val selectedFiles: SelectedFiles, var currentDirectory: NavFile?) : RecyclerView.Adapter<MobileFileAdapter.FileViewHolder>() {
    /**
     * Entries of the current directory, replaced as a whole by updateFiles and looked up by
     * position, by adapterPosition and by indexOf.
     */
    private var files = ArrayList<NavFile>()

    class FileViewHolder(fileView: View) : RecyclerView.ViewHolder(fileView)

    init {
        // Falls back to external storage when no start directory is given.
        if (currentDirectory == null) {
            currentDirectory = NavFile.fromFile(Environment.getExternalStorageDirectory())
        }
        // Runs during construction, so context must already be an Activity, because updateFiles
        // casts it to post work to the UI thread.
        updateFiles()
    }

    /**
     * viewType comes from getItemViewType. RecyclerView reuses a holder only for rows of the same
     * type, so the type icon set here stays right for every row this holder later binds.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MobileFileAdapter.FileViewHolder {
        val fileView = LayoutInflater.from(context).inflate(R.layout.view_file, parent, false)
        NavFiles.updateFileView(context, fileView.findViewById(R.id.file_type_icon), viewType)
        return FileViewHolder(fileView)
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        val file = files[position]
        val fileView = holder.itemView
        val icon: FrameLayout = fileView.findViewById(R.id.icon)
        // Listeners are set again on every bind. The click reads holder.adapterPosition rather
        // than the captured position, so the intended row is toggled even after the list has
        // shifted.
        icon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val index = holder.adapterPosition
                Cat.d("Got click at index $index")
                val currFile = files[index]
                if (selectedFiles.isFileSelected(currFile)) {
                    selectedFiles.removeFile(currFile)
                    notifyItemChanged(index)
                } else {
                    selectedFiles.addFile(currFile)
                    notifyItemChanged(index)
                }
            }
        })
        // Describes what a tap on the icon will do, for accessibility.
        icon.setContentDescription(if (selectedFiles.isFileSelected(file)) App.appContext.getString(R.string.remove_from_selection)
        else App.appContext.getString(R.string.add_to_selection))
        // A new detector is made on each bind and tied to this row's file. FileGestureListener
        // handles its single tap and long press.
        val gestureDetector = GestureDetectorCompat(context, FileGestureListener(file))
        fileView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                gestureDetector.onTouchEvent(motionEvent)
                gestureDetector.setIsLongpressEnabled(true)
                // Returning true consumes every event, so the view's own touch handling never runs
                // and the detector drives all row gestures.
                return true
            }
        })
        val name: TextView = fileView.findViewById(R.id.file_name)
        val overlay: ImageView = fileView.findViewById(R.id.overlay_image)
        // The storage root and /system get labels from resources instead of their folder names;
        // the storage root would otherwise show as 0.
        when (file.uri.toString()) {
            "file:///storage/emulated/0" -> {
                name.text = context.getString(R.string.internal_storage)
            }
            "file:///system" -> {
                name.text = context.getString(R.string.system)
            }
            else -> {
                name.text = file.name
            }
        }
        // Read on each bind. The sync icon is reset to GONE first because recycled views keep the
        // previous row's state, and it is shown when the file's path equals any sync folder's
        // path.
        val syncFolders = SettingsUtil.getSyncFolders(context)
        val syncIcon : View = fileView.findViewById(R.id.sync_icon)
        syncIcon.visibility = View.GONE
        for (folder in syncFolders) {
            if (file.file?.path == folder.file?.path) {
                syncIcon.visibility = View.VISIBLE
            }
        }
        // Only audio and image files get a thumbnail. Audio looks up album art by the file's path,
        // and an image loads the file itself.
        when (NavFiles.getViewType(file)) {
            NavFiles.VIEW_TYPE_AUDIO -> {
                // The absolute path is wrapped in a Uri only to carry it, and setToAlbumArt reads
                // uri.path back for the MediaStore match.
                file.parsedUri?.path?.let { setToAlbumArt(overlay, Uri.parse(File(it).absolutePath)) }
            }
            NavFiles.VIEW_TYPE_IMAGE -> {
                setToImage(overlay, file.parsedUri)
            }
        }
        val bg: LinearLayout = fileView.findViewById(R.id.background)
        // Unselected rows are reset to transparent so that a recycled view does not keep another
        // row's highlight.
        if (selectedFiles.isFileSelected(file)) {
            bg.setBackgroundColor(ContextCompat.getColor(context, R.color.selected))
        } else {
            bg.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    override fun getItemViewType(position : Int): Int {
        return NavFiles.getViewType(files[position])
    }

    /**
     * Only sets the field; the list stays stale until updateFiles is called.
     */
    fun setDir (file: NavFile?) {
        currentDirectory = file
    }

    override fun getItemCount(): Int {
        return files.size
    }

    /**
     * The list is fetched on the calling thread, while notifyDataSetChanged and the breadcrumb
     * rebuild are posted to the UI thread.
     */
    fun updateFiles() {
        if (currentDirectory == null) {
            currentDirectory = NavFile.fromFile(Environment.getExternalStorageDirectory())
        }
        files = NavFiles.fetchList(context, currentDirectory!!)
        // At the storage root a /system entry is placed first, and inside /system the storage root
        // is placed first, so each can be reached from the other.
        if (currentDirectory?.uri.toString() == "file:///storage/emulated/0") {
            Cat.d("This is the root directory")
            val rootDir = NavFile.fromFile(Environment.getRootDirectory())
            Cat.d("Root uri is " + rootDir.uri)
            files.add(0, rootDir)
        } else if (currentDirectory!!.uri.toString() == "file:///system") {
            val intDir = NavFile.fromFile(Environment.getExternalStorageDirectory())
            files.add(0, intDir)
        }
        Cat.d("Got list from " + currentDirectory!!.uri + " of length " + files.size)

        (context as Activity).runOnUiThread(object : Runnable {
            override fun run() {
                notifyDataSetChanged()
                updateDirectoryView()
            }
        })
    }

    /**
     * Rebuilds the breadcrumbs from currentDirectory upward through parentFile. Each crumb is
     * inserted at index 0, so ancestors end up on the left and the current folder on the right.
     * For a Music folder inside the storage root, Music is added first and the internal storage
     * label is then placed in front of it.
     */
    private fun updateDirectoryView() {
        directoryList.removeAllViews()
        var directory = currentDirectory
        var first = true
        while (true) {
            val dirView = (context as Activity).layoutInflater.inflate(R.layout.view_directory, null)
            directoryList.addView(dirView, 0, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // OnDirectoryClick reads this NavFile back to navigate to the folder.
            dirView.tag = directory
            dirView.setOnClickListener(OnDirectoryClick())
            dirView.isClickable = true
            dirView.isFocusable = true

            val dirText : TextView = dirView.findViewById(R.id.dir)
            if (directory?.name != null) {
                if (directory.name == "0") {
                    dirText.text = context.resources.getString(R.string.internal_storage)
                } else {
                    dirText.text = directory.name
                }
                directory = directory.parentFile
            }

            val parentDir = if (directory?.parentFile != null)
                directory.parentFile?.name ?: "" else ""

            Cat.d("Parent of directory " + dirText.text + " is " + parentDir)

            // The first crumb added is the current folder, which ends up rightmost, so its
            // trailing chevron is hidden.
            if (first) {
                val arrow = dirView.findViewById<View>(R.id.chevron_right)
                arrow.visibility = View.GONE
                first = false
            }

            // Ends the walk once it has moved past the topmost parent.
            if (directory == null) {
                return
            }

        }
    }

    /**
     * Finds the MediaStore audio row whose DATA column equals the path, builds the album-art
     * content Uri from its ALBUM_ID, and loads it with Glide as a round, crossfaded thumbnail.
     * When no row matches, the overlay is left unchanged.
     */
    private fun setToAlbumArt(imageView: ImageView, uri: Uri) {
        val cursor: Cursor? = context.getContentResolver().query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            arrayOf(
                MediaStore.MediaColumns._ID, MediaStore.Audio.AlbumColumns.ALBUM_ID),
            MediaStore.MediaColumns.DATA + "=? ",
            arrayOf(uri.path), null)

        if (cursor!= null && cursor.moveToFirst()) {
            val albumId : Long =  cursor.getLong(cursor
                .getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ID))
            val sArtworkUri : Uri = Uri.parse("content://media/external/audio/albumart")
            val imageUri : Uri = ContentUris.withAppendedId(sArtworkUri, albumId)

            Cat.d("AudioCoverImgUri = $imageUri")

            Glide.with(context)
                .load(imageUri)
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.ic_music_note_white_24dp)
                        .override(context.resources.getDimensionPixelSize(R.dimen.image_button_size))
                        .circleCrop()
                )
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView)
        }
        // Closed whether or not a row matched.
        cursor?.close()
    }

    /**
     * Loads the image file itself as a circle sized to image_button_size.
     */
    private fun setToImage(image: ImageView?, uri: Uri?) {
        if (image == null) {
            return
        }

        Glide.with(context)
            .load(uri)
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.ic_music_note_white_24dp)
                    .override(context.resources.getDimensionPixelSize(R.dimen.image_button_size))
                    .circleCrop()
            )
            .into(image)
    }

    private inner class OnDirectoryClick: View.OnClickListener {

        override fun onClick(view: View) {
            Cat.d("Clicked on directory")
            // Switches selection to listen to this mobile list, then jumps to the crumb's folder
            // and reloads.
            selectedFiles.setMobileListening(true)
            currentDirectory = view.tag as NavFile
            updateFiles()
        }
    }

    /**
     * Handles gestures for one bound file. onDown returns true so the detector goes on to report
     * taps and long presses.
     */
    inner class FileGestureListener(private val file: NavFile) : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        /**
         * A tap on a selected row deselects it. Otherwise a folder is entered and a file is
         * opened.
         */
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (selectedFiles.isFileSelected(file)) {
                selectedFiles.removeFile(file)
                // indexOf locates the row by equality within the current list.
                notifyItemChanged(files.indexOf(file))
            } else {
                if (file.isDirectory) {
                    selectedFiles.setMobileListening(true)
                    currentDirectory = file
                    updateFiles()
                } else {
                    SelectedFiles.OpenFile(context, file)
                }
            }
            return true
        }

        override fun onLongPress(e : MotionEvent) {
            // A long press only adds and never removes, so an already selected file is passed to
            // addFile again.
            selectedFiles.addFile(file)
            notifyItemChanged(files.indexOf(file))
            super.onLongPress(e)
        }
    }
}
