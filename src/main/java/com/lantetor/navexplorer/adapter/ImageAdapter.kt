/*
 * Binds a list of image files to list rows, each showing the file name and a circle-cropped Glide
 * thumbnail. A tap does one of three things, chosen by the adapter's settings and host. With a
 * complication ID other than -1, it saves the file path for that ID, asks
 * SelectImageComplicationProvider to refresh, and finishes the host with RESULT_OK. Without an ID,
 * a host other than MainActivityWear is just finished. Inside MainActivityWear, it slides in a
 * DisplayImageFragment for the file.
 */
package com.lantetor.navexplorer.adapter

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.support.wearable.complications.ProviderUpdateRequester
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.lantetor.navexplorer.R
import com.lantetor.navexplorer.activity.MainActivityWear
import com.lantetor.navexplorer.fragment.DisplayImageFragment
import com.lantetor.navexplorer.provider.SelectImageComplicationProvider
import com.lantetor.navexplorer.util.SettingsUtil
import com.lantetor.navexplorer.util.TransactionHelper
import com.lantetor.navexplorerlibrary.NavFile
import com.lantetor.navexplorerlibrary.NavFiles
import java.io.File
import java.util.ArrayList

class ImageAdapter(private val context: Context, private val files: ArrayList<File>,
                   private val complicationId: Int) : RecyclerView.Adapter<ImageAdapter.FileViewHolder>() {
    /**
     * This becomes false only for the sentinel -1, for example when ImageSelectionActivity is
     * started without the complication extra.
     */
    private var isComplication = true

    init {
        if (complicationId == -1) {
            isComplication = false
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {

        // inflate a view and set image views
        val fileView = LayoutInflater
                .from(context)
                .inflate(R.layout.view_file, parent, false)

        // set the file type icon
        val imageView = fileView.findViewById<ImageView>(R.id.file_type_icon)
        // getItemViewType is not overridden, so viewType is always 0 and every row gets the same
        // type icon.
        NavFiles.updateFileView(context, imageView, viewType)

        return FileViewHolder(fileView)
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {

        // set the view data for the file
        val file = files[position]
        val view = holder.itemView
        view.tag = file

        val textView = view.findViewById<TextView>(R.id.file_name)
        val imageView = view.findViewById<ImageView>(R.id.overlay_image)

        textView.text = file.name

        // set onclick listener for the file
        view.setOnClickListener {
            if (isComplication) {
                // The path is saved before the update request, so the refresh asked for below can
                // find the new choice.
                SettingsUtil.SetImageComplication(file.absolutePath, complicationId)

                // request update
                val componentName = ComponentName(context, SelectImageComplicationProvider::class.java)
                ProviderUpdateRequester(context, componentName).requestUpdate(complicationId)

                // finish the activity
                (view.context as Activity).apply {
                    // view.context is the activity hosting the list, and it receives the result
                    // and is closed.
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            } else if (context !is MainActivityWear) {
                // Only the watch's main activity shows the viewer; the picker just closes.
                (view.context as Activity).finish()
            } else {
                val nextFrag = DisplayImageFragment()
                nextFrag.setFile(NavFile.fromFile(file))

                // context is smart-cast to MainActivityWear here, because the branch above handled
                // every other context.
                TransactionHelper.SlideIn(context, nextFrag)
            }
        }

        setToImage(imageView, file)
    }

    /**
     * Loads the image asynchronously into the row, sized to image_button_size pixels and
     * circle-cropped. The photo icon shows until the load completes, and the image then
     * cross-fades in.
     */
    private fun setToImage(image: ImageView, file: File) {

        // set to the view with a glide request
        try {

            Glide.with(context)
                    .load(file.absolutePath)
                    .apply(RequestOptions()
                            .placeholder(R.drawable.ic_photo_white_24dp)
                            .override(context.resources.getDimensionPixelSize(R.dimen.image_button_size))
                            .circleCrop())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(image)

        } catch (e: Exception) {
            // Only errors thrown while starting the request are caught. They are printed, and the
            // row's image view is left as it was.
            e.printStackTrace()
        }

    }

    override fun getItemCount(): Int {
        return files.size
    }

    class FileViewHolder(fileView: View) : RecyclerView.ViewHolder(fileView)
}
