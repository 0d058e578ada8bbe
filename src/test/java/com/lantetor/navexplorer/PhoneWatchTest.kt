package com.lantetor.navexplorer

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lantetor.navexplorer.activity.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/**
 * The phone's explorer beside the watch's files, both in this process: the phone works in
 * storage/Phone, the watch's files lie in storage/Watch.
 */
abstract class PhoneWatchTest {
    protected val storage get() = Environment.getExternalStorageDirectory()
    protected val phoneDir get() = File(storage, "Phone")
    protected val watchDir get() = File(storage, "Watch")
    protected lateinit var phone: MainActivity

    @Before
    fun setUpFolders() {
        AndroidSystem.freshFileProvider()
        File(phoneDir, "Album").mkdirs()
        File(phoneDir, "Album/track.mp3").writeText("track")
        File(phoneDir, "notes.txt").writeText("phone notes")
        File(watchDir, "Photos").mkdirs()
        File(watchDir, "Photos/pic.jpg").writeText("pic")
        File(watchDir, "notes.txt").writeText("watch notes")
        File(watchDir, "log.txt").writeText("log")
        AndroidSystem.grantStorage()
        AndroidSystem.phoneSettings(scan = false)
    }

    /** Runs a transfer and waits for the service's broadcast that it has ended. */
    protected fun completes(transfer: () -> Unit) {
        var ended = false
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                ended = true
            }
        }
        AndroidSystem.app.registerReceiver(receiver, IntentFilter(completeBroadcast), Context.RECEIVER_NOT_EXPORTED)
        transfer()
        // The listing that the end brings is let in too, so that the next one doesn't cross it.
        assertTrue(AndroidSystem.waitFor { ended && listed() })
        AndroidSystem.app.unregisterReceiver(receiver)
    }

    /** A listing still on its way when a test ends is let in, so it doesn't reach the next test. */
    @After
    fun settle() {
        if (::phone.isInitialized) AndroidSystem.waitFor { listed() }
        stop()
    }

    protected open fun stop() {}

    protected fun wearList() = phone.findViewById<RecyclerView>(R.id.wear_file_view)
    protected fun mobileList() = phone.findViewById<RecyclerView>(R.id.mobile_file_view)
    protected fun wearPathBar() = phone.findViewById<LinearLayout>(R.id.current_folder)
    protected fun mobileFab() = phone.findViewById<FrameLayout>(R.id.mobile_fab).getChildAt(0)
    protected fun wearFab() = phone.findViewById<FrameLayout>(R.id.quick_action_fab).getChildAt(0)
    protected fun selection() = phone.selectedFiles!!

    /** The watch's pane has its listing back (its progress bar gone), showing these names. */
    protected fun listed() = wearList().visibility == View.VISIBLE && phone.findViewById<View>(R.id.ftp_progress).visibility == View.GONE

    protected fun waitForWear(vararg names: String) =
        assertTrue(wearList().names().toString(), AndroidSystem.waitFor { listed() && wearList().names() == names.toList() })

    protected fun crumbs() = (0 until wearPathBar().childCount).map { wearPathBar().getChildAt(it).findViewById<TextView>(R.id.dir).text.toString() }

    protected fun crumb(name: String) = (0 until wearPathBar().childCount).map { wearPathBar().getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.dir).text == name }

    protected abstract val completeBroadcast: String

    protected abstract fun connect()

    /** Connects, then shows the phone's folder beside the watch's. */
    protected fun connectInFolders() {
        connect()
        wearPathBar().getChildAt(0).performClick()
        assertTrue(AndroidSystem.waitFor { listed() && wearList().names().contains("Watch") })
        openWear("Watch")
        waitForWear("Photos", "log.txt", "notes.txt")
        tap(mobileList().row("Phone"))
    }

    protected fun openWear(name: String) {
        assertTrue(AndroidSystem.waitFor { listed() })
        tap(wearList().row(name))
    }

    protected fun select(list: RecyclerView, vararg names: String) =
        names.forEach { list.row(it).findViewById<View>(R.id.icon).performClick() }

    protected fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    protected fun answer(button: Int, text: String? = null) {
        text?.let { (shadowOf(dialog()).view as EditText).setText(it) }
        dialog().getButton(button).performClick()
        android.os.Looper.getMainLooper().let { shadowOf(it).idle() }
    }

    // The jobs that run alike over both links.

    @Test
    fun renamesOnTheWatch() {
        connectInFolders()
        // The file is renamed in its own folder, though another is shown by then.
        select(wearList(), "log.txt")
        openWear("Photos")
        waitForWear("pic.jpg")
        completes {
            selection().renameFile()
            answer(DialogInterface.BUTTON_POSITIVE, "events.txt")
        }
        assertEquals("log", File(watchDir, "events.txt").readText())
    }

    @Test
    fun makesANewFolderOnTheWatch() {
        connectInFolders()
        completes {
            wearFab().performClick()
            answer(DialogInterface.BUTTON_POSITIVE, "Songs")
        }
        waitForWear("Photos", "Songs", "log.txt", "notes.txt")
        assertTrue(File(watchDir, "Songs").isDirectory)
    }

    @Test
    fun opensAWatchFileOnThePhone() {
        connectInFolders()
        completes { openWear("log.txt") }
        val view = AndroidSystem.waitForActivity { it.action == Intent.ACTION_VIEW }
        assertEquals("log", phone.contentResolver.openInputStream(view.data!!)!!.reader().readText())
    }
}
