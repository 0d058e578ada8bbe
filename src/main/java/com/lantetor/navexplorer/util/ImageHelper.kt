/*
 * Finds image files on external storage and turns one image file into an Icon. getAllImages walks
 * the whole storage tree and keeps only the files that NavFiles classifies as images. getIcon
 * decodes a file and crops it to a square thumbnail, falling back to the app icon when decoding or
 * scaling fails.
 */
package com.lantetor.navexplorer.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.media.ThumbnailUtils
import android.os.Environment
import android.widget.Toast

import com.lantetor.navexplorer.R
import com.lantetor.navexplorerlibrary.App
import com.lantetor.navexplorerlibrary.NavFile
import com.lantetor.navexplorerlibrary.NavFiles

import java.io.File

import org.apache.commons.io.FileUtils
import org.apache.commons.io.filefilter.DirectoryFileFilter
import org.apache.commons.io.filefilter.RegexFileFilter

object ImageHelper {
    fun getAllImages(): ArrayList<File> {
        val result = ArrayList<File>()
        // This pattern matches every file name, so all filtering happens in the loop below.
        // DirectoryFileFilter makes listFiles descend into every subdirectory.
        val extensions = "^(.*?)"

        try {
            val images = FileUtils.listFiles(
                Environment.getExternalStorageDirectory(),
                RegexFileFilter(extensions),
                DirectoryFileFilter.DIRECTORY
            )
            for(file in images) {
                val nf = NavFile.fromFile(file)
                if (!file.isDirectory) {
                    // Any path containing "music" in any letter case is skipped, including image
                    // files inside such folders.
                    if (file.absolutePath.toLowerCase().contains("music")) {
                        continue
                    }
                    if (NavFiles.getViewType(nf) != NavFiles.VIEW_TYPE_IMAGE) continue
                }
                else {
                    continue
                }
                result.add(file)
            }
        } catch (e: IllegalArgumentException) {
            // The returned list holds only the files added before the exception, and is empty if
            // listFiles itself threw.
            e.printStackTrace()
        }
        return result
    }

    fun getIcon(file: File, context: Context): Icon {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = false
        // RGB_565 uses 2 bytes per pixel instead of 4, so a 4000x3000 photo needs 24,000,000 bytes
        // rather than 48,000,000.
        options.inPreferredConfig = Bitmap.Config.RGB_565
        try {
            val bitmap = BitmapFactory.decodeFile(file.absolutePath, options)
            // The same value is passed as both width and height, so extractThumbnail centre-crops
            // the bitmap to a square of that size.
            val imgSize = DimenHelper.GetScreenSize(context)
            try {
                return Icon.createWithBitmap(
                    ThumbnailUtils.extractThumbnail(
                        bitmap,
                        imgSize,
                        imgSize
                    )
                )
            } catch (e: IllegalArgumentException) {
                Toast.makeText(
                    App.appContext,
                    e.localizedMessage,
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            Toast.makeText(
                App.appContext,
                "Image is too large. Try scaling it down.",
                Toast.LENGTH_SHORT
            ).show()
        }
        // This line is reached only after a Toast was shown for an IllegalArgumentException or an
        // OutOfMemoryError, so callers always get an Icon back.
        return Icon.createWithResource(
            App.appContext,
            R.drawable.navexplorer_icon
        )
    }
}
