/*
 * Reads and writes the app's persisted settings in two SharedPreferences stores. One is a private
 * file named after the app_name string; it holds the working file, server address, wear flag and
 * the copper, silver and gold counters. The other is the default preferences; it holds the theme,
 * scan, SD card, sync folder, last folder, bookmark and image complication values. Folder lists
 * are kept as one delimited string, so each add or remove reads the whole list, edits it in memory
 * and writes all of it back. Every write uses apply, so it is queued rather than finished when a
 * setter returns.
 */
package com.lantetor.navexplorer.util

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.lantetor.navexplorer.R
import com.lantetor.navexplorer.activity.MainActivity
import com.lantetor.navexplorerlibrary.App
import com.lantetor.navexplorerlibrary.NavFile
import com.lantetor.navexplorerlibrary.NavFiles
import java.io.File
import java.util.ConcurrentModificationException

object SettingsUtil {

    private const val WORKING_FILE = "Working File"
    private const val SERVER_ADDRESS = "Server Address"
    private const val COPPER = "Copper"
    private const val SILVER = "Silver"
    private const val GOLD = "Gold"
    private const val THEME = "nav_theme"
    private const val SD_CARD_PERSIST = "sd_card_persist"
    private const val SYNC_FOLDERS = "sync_folders"
    private const val WEAR_CONNECTED = "wear_connected"
    private const val AUTO_SCAN = "scan_open_ports"
    private const val LAST_FOLDER = "last_folder"
    private const val BLACK_THEME = "black_theme"
    private const val BOOKMARKS = "bookmarks"
    /**
     * This key is a prefix: the complication id is appended to it, so each id gets its own entry.
     */
    private const val IMAGE_COMPLICATION = "image_complication_"

    /** The watch's settings, in its default preferences. */
    private val watchPreferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(App.getAppContext())

    /**
     * Uses the application context from App, so it needs no Context argument; it reads false until
     * first set.
     */
    var wearConnected: Boolean
        get() = getSharedPreferences(App.getAppContext()).getBoolean(WEAR_CONNECTED, false)
        set(connected) {
            getSharedPreferences(App.getAppContext())
                .edit()
                .putBoolean(WEAR_CONNECTED, connected)
                .apply()
        }

    /**
     * Passing null for serverAddress removes the key, as Editor.putString does with null, so
     * getServerAddress then returns null again.
     */
    fun setServerAddress(context: Context, serverAddress: String?) {
        getSharedPreferences(context).edit().putString(SERVER_ADDRESS, serverAddress).apply()
    }

    fun getServerAddress(context: Context): String? {
        return getSharedPreferences(context).getString(SERVER_ADDRESS, null)
    }

    fun setWorkingFile(context: Context, workingFile: String) {
        getSharedPreferences(context).edit().putString(WORKING_FILE, workingFile).apply()
    }

    fun getWorkingFile(context: Context): String? {
        return getSharedPreferences(context).getString(WORKING_FILE, null)
    }

    /**
     * Reads the current count and stores it plus one; an unset counter reads as 0, so the first
     * call stores 1.
     */
    fun incrementCopper(context: Context) {
        val currentCopper = GetCoppers(context)
        getSharedPreferences(context).edit().putInt(COPPER, currentCopper + 1).apply()
    }

    fun GetCoppers(context: Context): Int {
        val sharedPreferences = getSharedPreferences(context)
        return sharedPreferences.getInt(COPPER, 0)
    }

    /**
     * Same read-then-store pattern as incrementCopper, on the SILVER key.
     */
    fun incrementSilver(context: Context) {
        val currentSilver = GetSilvers(context)
        getSharedPreferences(context).edit().putInt(SILVER, currentSilver + 1).apply()
    }

    fun GetSilvers(context: Context): Int {
        val sharedPreferences = getSharedPreferences(context)
        return sharedPreferences.getInt(SILVER, 0)
    }

    /**
     * Same read-then-store pattern as incrementCopper, on the GOLD key.
     */
    fun incrementGold(context: Context) {
        val currentGold = GetGold(context)
        getSharedPreferences(context).edit().putInt(GOLD, currentGold + 1).apply()
    }

    fun GetGold(context: Context): Int {
        val sharedPreferences = getSharedPreferences(context)
        return sharedPreferences.getInt(GOLD, 0)
    }

    /**
     * Every caller of this method shares one file, because its name comes from the app_name
     * resource; MODE_PRIVATE keeps it to this app.
     */
    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
    }

    /**
     * The default_theme resource is returned both when the key is absent and when getString still
     * yields null.
     */
    fun getTheme(context: Context): String {
        val defaultTheme = App.getAppContext().resources.getString(R.string.default_theme)
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        return sharedPreferences.getString(THEME, defaultTheme) ?: defaultTheme
    }

    /**
     * Auto scan counts as on until the user turns it off.
     */
    fun getAutoScan(context: Context): Boolean {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        return sharedPreferences.getBoolean(AUTO_SCAN, true)
    }

    fun setSdCardPersist(context: Context, persist: String) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SD_CARD_PERSIST, persist).apply()
    }

    fun getSdCardPersist(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SD_CARD_PERSIST, null)
    }

    /**
     * The context must be a MainActivity, because it is cast to one after saving so scheduleTask
     * can run; any other Context throws ClassCastException once the list is already written.
     */
    fun addSyncFolder(context: Context, syncFolder: NavFile) {
        val folders = getSyncFolders(context)

        // Dropped from this list, which is the one written below: the same folder, or one that
        // the new one holds (its path followed by the separator begins the older one's).
        folders.removeAll { syncFolder.file!!.path.let { path -> it.file!!.path == path || it.file!!.path.startsWith(path + File.separator) } }

        // Example: with /a/b and /ab stored, adding /a drops /a/b but keeps /ab, because /ab does
        // not begin with /a/. A new folder nested inside a stored one is still added, so both are
        // kept.
        folders.add(syncFolder)

        setSyncFolders(context, folders)
        (context as MainActivity).scheduleTask()
    }

    fun removeSyncFolder(context: Context, syncFolder: NavFile) {
        val folders = getSyncFolders(context)

        try {
            // Matching is by path string, so any NavFile with the same path removes the stored
            // entry.
            folders.removeAll { folder -> folder.file!!.path == syncFolder.file!!.path }
        }catch (e: ConcurrentModificationException){
            e.printStackTrace()
        }

        setSyncFolders(context, folders)
        (context as MainActivity).scheduleTask()
    }

    // stores the folder paths as one string, each path followed by ">"
    private fun setSyncFolders(context: Context, folders: ArrayList<NavFile>) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = sharedPreferences.edit()

        val dirString = StringBuilder()

        for(f in folders){
            dirString.append(f.file!!.path)
            dirString.append(">")
        }

        editor.putString(SYNC_FOLDERS, dirString.toString()).apply()
    }

    fun getSyncFolders(context: Context): ArrayList<NavFile> {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val dirs = sharedPreferences.getString(SYNC_FOLDERS, null)
        val folders = ArrayList<NavFile>()

        if(dirs != null) {
            // Example: "/a>/b>" splits into "/a", "/b" and an empty last piece, which
            // dropLastWhile discards, giving two folders.
            dirs.split(">")
                    .dropLastWhile { it.isEmpty() }
                    .forEach { folders.add(NavFile.fromFile(File(it))) }
        }

        return folders
    }

    @JvmStatic
    fun GetLastFolder(): String = watchPreferences.getString(LAST_FOLDER, null) ?: NavFiles.getExternalDirectory()

    @JvmStatic
    fun SetLastFolder(folder: String) = watchPreferences.edit().putString(LAST_FOLDER, folder).apply()

    @JvmStatic
    fun GetBlackTheme(): Boolean = watchPreferences.getBoolean(BLACK_THEME, false)

    // Bookmarked folders are stored like the sync folders: each path followed by ">".
    @JvmStatic
    fun GetBookmarks(): ArrayList<NavFile> = ArrayList(watchPreferences.getString(BOOKMARKS, "")!!
            .split(">").filter { it.isNotEmpty() }.map { NavFile.fromFile(File(it)) })

    /**
     * The add is skipped when contains reports the folder is present; in either case the whole
     * list is rewritten.
     */
    @JvmStatic
    fun AddBookmark(folder: NavFile) = setBookmarks(GetBookmarks().apply { if (!contains(folder)) add(folder) })

    /**
     * remove drops at most the first equal element, and the list is saved even when nothing
     * matched.
     */
    @JvmStatic
    fun RemoveBookmark(folder: NavFile) = setBookmarks(GetBookmarks().apply { remove(folder) })

    /**
     * Writes each path followed by ">", the format GetBookmarks splits.
     */
    private fun setBookmarks(folders: List<NavFile>) =
            watchPreferences.edit().putString(BOOKMARKS, folders.joinToString("") { it.file!!.path + ">" }).apply()

    @JvmStatic
    fun SetImageComplication(imagePath: String, complicationId: Int) =
            watchPreferences.edit().putString(IMAGE_COMPLICATION + complicationId, imagePath).apply()

    /**
     * Returns null for any id that SetImageComplication has never stored.
     */
    @JvmStatic
    fun getSelectImageComplication(complicationId: Int): String? =
            watchPreferences.getString(IMAGE_COMPLICATION + complicationId, null)
}
