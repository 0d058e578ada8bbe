/*
 * Static helpers for a file browser. They list and sort local NavFile entries and FTP entries;
 * copy, move, rename and delete NavFile trees; and map a file to one of six integer view types
 * that then choose an icon for an ImageView. Listing goes through a private name comparator for
 * each item type. The FTP variants change the client's working directory before listing, so each
 * call alters the client's state. Paste and delete take a mixed list, act only on items whose
 * runtime class is exactly NavFile, recurse through directories and clear the list afterwards.
 */
package com.lantetor.navexplorerlibrary

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.lantetor.navexplorer.R
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.URLConnection
import java.util.Arrays
import java.util.Locale
import net.vrallev.android.cat.Cat
import org.apache.commons.io.IOUtils
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPFile

class NavFiles {

    companion object {
        /**
         * Returned by the getViewType functions and consumed by updateFileView.
         */
        const val VIEW_TYPE_FOLDER   = 0
        const val VIEW_TYPE_FILE     = 1
        const val VIEW_TYPE_AUDIO    = 2
        const val VIEW_TYPE_VIDEO    = 3
        const val VIEW_TYPE_IMAGE    = 4
        const val VIEW_TYPE_APK      = 5
        /**
         * Compared for exact equality against guessed MIME types, in both the name path and the
         * content path.
         */
        private const val APK_TYPE   = "application/vnd.android.package-archive"

        @JvmStatic
        fun fetchList(context: Context, file: NavFile): ArrayList<NavFile> {
            return sortAlphabetically(file.listFiles(context))
        }

        @JvmStatic
        fun fetchList(client: FTPClient): ArrayList<NavFTP>? {
            try {
                client.changeWorkingDirectory("/")
                val items = sortAlphabetically(client.listFiles())
                val ftpNavItems: ArrayList<NavFTP> = ArrayList()
                items.forEach {
                    ftpNavItems.add(NavFTP(it, "/"))
                }
                return ftpNavItems

            } catch (e: IOException) {
                e.printStackTrace()
            }
            return null
        }

        @JvmStatic
        fun fetchList(client: FTPClient, dir: String?): ArrayList<NavFTP>? {
            Cat.d("Listing files in directory $dir")
            try {
                var dirPath = "/"
                if (dir != null) {
                    dirPath = dir
                    client.changeWorkingDirectory(dir)
                }
                val items = sortAlphabetically(client.listFiles())
                val ftpNavItems: ArrayList<NavFTP> = ArrayList()
                items.forEach {
                    ftpNavItems.add(NavFTP(it, dirPath))
                }
                return ftpNavItems

            } catch (e: IOException) {
                e.printStackTrace()
            }
            return null
        }

        @JvmStatic
        fun getExternalDirectory(): String {
            return Environment.getExternalStorageDirectory().toString()
        }

        @JvmStatic
        fun createMusicFolder() {
            val fileRoot = File(
                    Environment.getExternalStorageDirectory().toString() + "/Music")
            var success = true
            if (!fileRoot.exists()) {
                success = fileRoot.mkdir()
                if (!success) {
                    Cat.e("Couldn't create music directory.")
                }
            }
            if (success) {
                Cat.d("Created music directory")
            }
        }

        @JvmStatic
        fun createPodcastsFolder() {
            val fileRoot = File(
                    Environment.getExternalStorageDirectory().toString() + "/Podcasts")
            var success = true
            if (!fileRoot.exists()) {
                success = fileRoot.mkdir()
                if (!success) {
                    Cat.e("Couldn't create podcasts directory.")
                }
            }
            if (success) {
                Cat.d("Created podcasts directory")
            }
        }

        /**
         * Null names compare as empty strings, so unnamed entries sort first. String.compareTo is
         * case-sensitive, so "Zeta" sorts before "alpha".
         */
        private val navFileNameComparator = Comparator<NavFile> { file1, file2 ->
            file1.name.orEmpty().compareTo(file2.name.orEmpty())
        }

        /**
         * Same case-sensitive ordering, applied to FTP names.
         */
        private val ftpNameComparator = Comparator<FTPFile> { o1, o2 ->
            /** For sorting FTP file items **/
            o1.name.compareTo(o2.name)
        }

        /**
         * Sorts the caller's array in place, then copies it into a new ArrayList. Arrays.sort is
         * stable for objects, so entries with equal names keep their incoming order.
         */
        private fun sortAlphabetically(files: Array<NavFile>):ArrayList<NavFile> {
            Arrays.sort(files, navFileNameComparator)
            return java.util.ArrayList(files.toList())
        }

        private fun sortAlphabetically(files: Array<FTPFile>):ArrayList<FTPFile> {
            Arrays.sort(files, ftpNameComparator)
            return java.util.ArrayList(files.toList())
        }

        @JvmStatic
        fun paste(context: Context, clipboard: ArrayList<*>, dir: NavFile, cut: Boolean) {
            for (i in 0 until clipboard.size) {
                if (isFile(clipboard[i])) {
                    paste(context, clipboard[i] as NavFile, dir, cut)
                }
            }
            clipboard.clear()
        }

        @JvmStatic
        fun paste(context: Context, source: NavFile, dir: NavFile, cut: Boolean):NavFile? {
            val resolver = context.contentResolver
            var docFile:NavFile? = null
            // Set once everything has arrived; only then may a cut remove the source.
            var copied = false
            // Pasted into its own folder, the source stays as it is.
            if (source.parentFile == dir) return source
            if (source.isDirectory) {
                // is a directory: created, then filled with its contents; a cut moves each child,
                // so what failed to arrive is still in the source.
                docFile = dir.createDirectory(context, source.name)
                docFile?.let { newDir -> source.listFiles(context).forEach { paste(context, it, newDir, cut) } }
                // For a cut, the directory counts as copied only when re-listing shows it empty.
                // For example, if one of three children fails, that child remains, so the source
                // directory is not deleted.
                copied = docFile != null && (!cut || source.listFiles(context).isEmpty())
            } else {
                // is a file
                try {
                    // The extension comes from the source uri. A null from createFile makes the !!
                    // below throw a NullPointerException, which is caught.
                    docFile = dir.createFile(context,
                                    MimeTypeMap.getFileExtensionFromUrl(source.uri.toString()),
                                    source.name)

                    val srcStream = resolver.openInputStream(Uri.parse(source.uri))
                    // Mode "wt" opens for writing and truncates any existing content.
                    val dstStream = resolver.openOutputStream(Uri.parse(docFile!!.uri), "wt")

                    // A null source stream leaves the new file empty; the destination is still
                    // closed. Both close when the copy throws too.
                    dstStream.use { out ->
                        srcStream?.use {
                            IOUtils.copy(it, out)
                            copied = true
                        }
                    }

                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            // Runs after the copy step, for directories as well as files, once the copy is whole.
            if (cut && copied) {
                deleteRecursive(context, source)
            }

            return docFile
        }

        @JvmStatic
        fun delete(context: Context, files: ArrayList<*>) {
            for (i in 0 until files.size) {
                if (isFile(files[i])) {
                    deleteRecursive(context, files[i] as NavFile)
                }
            }
            files.clear()
        }

        @JvmStatic
        private fun isFile(obj: Any): Boolean {
            // Exact class match: subclasses of NavFile count as non-files and are skipped.
            return obj.javaClass == NavFile::class.java
        }

        @JvmStatic
        fun deleteRecursive(context: Context, fileOrDirectory: NavFile) {
            if (fileOrDirectory.isDirectory)
                for (child in fileOrDirectory.listFiles(context))
                    if (child != null)
                        deleteRecursive(context, child)

            fileOrDirectory.delete(context)
        }

        @JvmStatic
        fun getViewType(file: NavFile): Int {
            if (file.isDirectory)
                return VIEW_TYPE_FOLDER
            return getViewTypeFromName(file.name)
        }

        @JvmStatic
        fun getViewType(file: FTPFile): Int {
            if (file.isDirectory)
                return VIEW_TYPE_FOLDER
            return getViewTypeFromName(file.name)
        }

        @JvmStatic
        fun getViewType(file: BluetoothFile): Int {
            if (file.isDirectory)
                return VIEW_TYPE_FOLDER
            return getViewTypeFromName(file.name)
        }

        /**
         * A name containing ".apk" anywhere, ignoring case, is an APK before any MIME guess, so
         * "x.apk.txt" is typed as an APK. Otherwise the JDK's guess from the name is checked, and
         * an unknown extension or an IndexOutOfBoundsException gives the generic file type.
         */
        private fun getViewTypeFromName(name: String?): Int {
            if (name != null) {
                if (name.toLowerCase(Locale.getDefault()).contains(".apk"))
                    return VIEW_TYPE_APK
            }
            val type = try {
                URLConnection.guessContentTypeFromName(name) ?: return VIEW_TYPE_FILE
            } catch (e: IndexOutOfBoundsException) {
                return VIEW_TYPE_FILE
            }
            when {
                // These are substring tests, so "audio/mpeg" matches audio. They are tried in the
                // order audio, video, image.
                type.contains("audio") -> return VIEW_TYPE_AUDIO
                type.contains("video") -> return VIEW_TYPE_VIDEO
                type.contains("image") -> return VIEW_TYPE_IMAGE
                type == APK_TYPE -> return VIEW_TYPE_APK
            }

            return VIEW_TYPE_FILE
        }

        /**
         * Files with an extension follow the name rules. Extensionless files are typed by reading
         * their leading bytes, and unreadable or unrecognised content gives the generic type.
         */
        @JvmStatic
        fun getViewTypeFromFile(file: File): Int {
            // A name without an extension, e.g. "README", has nameWithoutExtension equal to name
            // and is typed by its content instead.
            if (file.nameWithoutExtension == file.name) {
                // No extension: guess the type from the file's content
                try {
                    // The stream guess needs a stream that supports mark and reset to peek at the
                    // header and rewind, which BufferedInputStream provides; use closes both
                    // streams.
                    val type = BufferedInputStream(FileInputStream(file)).use { URLConnection.guessContentTypeFromStream(it) }
                    if (type != null) {
                        // Here image is tested before audio and video, unlike the name path.
                        if (type.contains("image"))
                            return VIEW_TYPE_IMAGE

                        if (type.contains("audio"))
                            return VIEW_TYPE_AUDIO

                        if (type.contains("video"))
                            return VIEW_TYPE_VIDEO

                        if (type == APK_TYPE)
                            return VIEW_TYPE_APK
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            } else {
                return getViewTypeFromName(file.name)
            }
            return VIEW_TYPE_FILE
        }

        @JvmStatic
        fun updateFileView(context: Context, imageButton: ImageView, viewType: Int) {
            when (viewType) {
                VIEW_TYPE_FOLDER -> imageButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_folder))
                VIEW_TYPE_AUDIO -> imageButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_song))
                VIEW_TYPE_IMAGE -> imageButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_photo))
                VIEW_TYPE_VIDEO -> imageButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_movie))
                VIEW_TYPE_APK -> {
                    imageButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_android_black_24dp))
                    imageButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_file))
                }
                else -> imageButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_file))
            }
        }

        @JvmStatic
        fun openApp(context: Context, packageName: String) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=$packageName")
            // Listener services open the store page too, and a service context needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                // Only ActivityNotFoundException (no store app) is caught; other exceptions from
                // startActivity propagate.
                context.startActivity(intent)
            } catch (anfe: ActivityNotFoundException) {
                anfe.printStackTrace()
            }
        }

        /**
         * Whether any of the files' uris contains the system root directory path.
         */
        @JvmStatic
        fun filesContainRoot(files: ArrayList<NavFile>): Boolean {
            files.forEach {
                // The uri is dereferenced with !!, so a null uri throws. The match is a plain
                // substring test against the system root path, so any uri that embeds that path
                // counts.
                if (it.uri!!.toString().contains(Environment.getRootDirectory().toString())) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun renameFile(context: Context, file:NavFile, name:String) {
            // The result of renameTo is not passed back to the caller.
            file.renameTo(context, name)
        }

        @JvmStatic
        fun getSdCardPaths(): Array<String> {
            val paths = java.util.ArrayList<String>()
            val externalFilesDirs = File("/storage/").listFiles()
            if (externalFilesDirs != null) {
                for (path in externalFilesDirs) {
                    if (!path.absolutePath.equals(Environment.getExternalStorageDirectory().absolutePath, ignoreCase = true)) {
                        if (path.isDirectory && path.canRead())
                            paths.add(path.absolutePath)
                    }
                }
            }
            return paths.toTypedArray()
        }
    }
}
