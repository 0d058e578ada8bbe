/*
 * Robolectric tests that drive the phone's MainActivity and the watch's MainActivityWear in one
 * process. They check Bluetooth-mode listing, folder browsing, copy, cut and delete in both
 * directions, the folder-sync job, and the watch's answers to each message path. connect opens the
 * session through the navigation drawer, and the shared helpers then select rows, answer dialogs
 * and wait for the lists. The phone and watch folders are plain directories in the test storage,
 * so every result is checked by reading the files directly.
 */
package com.lantetor.navexplorer

import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.view.KeyEvent
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Wearable
import com.lantetor.navexplorer.activity.MainActivity
import com.lantetor.navexplorer.activity.MainActivityWear
import com.lantetor.navexplorer.service.BluetoothService
import com.lantetor.navexplorer.service.RequestListenerService
import com.lantetor.navexplorer.service.SyncFoldersJob
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.io.File

/** The phone's explorer in Bluetooth mode, the watch answering through the Data Layer. */
@RunWith(RobolectricTestRunner::class)
class BluetoothTransfersTest : PhoneWatchTest() {
    override val completeBroadcast = BluetoothService.BROADCAST_COMPLETE

    /** The drawer's Bluetooth item tells the watch, which opens its files page, and lists its files. */
    override fun connect() {
        // Setting up the activity sends the Wi-Fi request first. The next wait consumes the watch
        // activity start it causes, so the later wait can only match the Bluetooth one.
        phone = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The Wi-Fi request the phone starts with is left unanswered.
        AndroidSystem.waitForActivity(MainActivityWear::class.java)
        val navigation = phone.findViewById<com.google.android.material.navigation.NavigationView>(R.id.nav_view)
        // Calls the same handler a tap on the drawer item would, without opening the drawer.
        phone.onNavigationItemSelected(navigation.menu.findItem(R.id.nav_connect_bluetooth))
        // The watch activity must be started with BLUETOOTH_REQUEST_SENT set.
        assertTrue(AndroidSystem.waitForActivity(MainActivityWear::class.java).getBooleanExtra(RequestListenerService.BLUETOOTH_REQUEST_SENT, false))
        // Done only when the listing has finished and the path bar shows at least one crumb.
        assertTrue(AndroidSystem.waitFor { listed() && wearPathBar().childCount > 0 })
    }

    @Test
    fun drawersBluetoothItemAsksTheWatchAndListsItsStorage() {
        connect()
        // The watch, its Bluetooth off, opens its files page and turns it on.
        AndroidSystem.start(MainActivityWear::class.java, Intent(AndroidSystem.app, MainActivityWear::class.java)
            .putExtra(RequestListenerService.BLUETOOTH_REQUEST_SENT, true))
        // Opening with the flag set must turn on the default adapter.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled)
        // Tapping the first crumb must list a level that holds both the Phone and the Watch
        // folders.
        wearPathBar().getChildAt(0).performClick()
        assertTrue(AndroidSystem.waitFor { listed() && wearList().names().containsAll(listOf("Phone", "Watch")) })
    }

    @Test
    fun browsesTheWatchsFoldersWithPathBarAndUp() {
        // A folder named Watch inside Photos puts the name Watch into the crumbs twice.
        File(watchDir, "Photos/Watch").mkdirs()
        connectInFolders()
        openWear("Photos")
        waitForWear("Watch", "pic.jpg")
        openWear("Watch")
        waitForWear()
        assertEquals(listOf(phone.getString(R.string.internal_storage), "Watch", "Photos", "Watch"), crumbs())
        // The last crumb names the folder shown, though an earlier one has its name.
        wearPathBar().getChildAt(wearPathBar().childCount - 1).performClick()
        waitForWear()
        // Here Photos is the only crumb of that name, so going back by name is unambiguous.
        crumb("Photos").performClick()
        waitForWear("Watch", "pic.jpg")
        // Back goes up one level, from Photos to the Watch folder's listing.
        phone.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        waitForWear("Photos", "log.txt", "notes.txt")
    }

    @Test
    fun copiesAndCutsFromPhoneToWatchAskingBeforeReplacing() {
        // zeta.txt exists only on the phone, while notes.txt exists on both. The positive answer
        // lets the phone's notes.txt replace the watch's, as the later read shows.
        File(phoneDir, "zeta.txt").writeText("zeta")
        connectInFolders()
        completes {
            // Album is a folder, so the copy must carry its track.mp3 along.
            select(mobileList(), "Album", "notes.txt", "zeta.txt")
            mobileFab().performClick()
            answer(DialogInterface.BUTTON_POSITIVE)
        }
        waitForWear("Album", "Photos", "log.txt", "notes.txt", "zeta.txt")
        assertEquals("track", File(watchDir, "Album/track.mp3").readText())
        assertEquals("phone notes", File(watchDir, "notes.txt").readText())

        // With the watch's Album gone there is nothing to replace, so the cut below is answered by
        // no dialog.
        File(watchDir, "Album").deleteRecursively()
        waitForWear("Album", "Photos", "log.txt", "notes.txt", "zeta.txt")
        completes {
            select(mobileList(), "Album")
            // cut only marks the selection; the move starts when the watch's FAB is pressed.
            selection().cut()
            assertTrue(AndroidSystem.waitFor { listed() })
            wearFab().performClick()
        }
        assertEquals("track", File(watchDir, "Album/track.mp3").readText())
        // After the cut, the source folder is gone from the phone.
        assertFalse(File(phoneDir, "Album").exists())
    }

    @Test
    fun copiesAndCutsFromWatchToPhoneAskingBeforeReplacing() {
        connectInFolders()
        completes {
            // The watch's notes.txt meets the phone's. The negative answer keeps the phone's copy,
            // while Photos and log.txt still arrive.
            select(wearList(), "Photos", "log.txt", "notes.txt")
            wearFab().performClick()
            // The phone's notes.txt stays.
            answer(DialogInterface.BUTTON_NEGATIVE)
        }
        assertEquals("pic", File(phoneDir, "Photos/pic.jpg").readText())
        assertEquals("log", File(phoneDir, "log.txt").readText())
        assertEquals("phone notes", File(phoneDir, "notes.txt").readText())

        // With the phone's Photos gone, the cut below brings it over without a question.
        File(phoneDir, "Photos").deleteRecursively()
        waitForWear("Photos", "log.txt", "notes.txt")
        completes {
            select(wearList(), "Photos")
            selection().cut()
            assertTrue(AndroidSystem.waitFor { listed() })
            mobileFab().performClick()
        }
        // After the cut, the watch lists only its two files, so its Photos was removed.
        waitForWear("log.txt", "notes.txt")
        assertEquals("pic", File(phoneDir, "Photos/pic.jpg").readText())
    }

    @Test
    fun copiesAndCutsBetweenWatchFolders() {
        connectInFolders()
        // A copy within the watch: log.txt is selected at the root and pasted inside Photos.
        select(wearList(), "log.txt")
        selection().copy()
        openWear("Photos")
        waitForWear("pic.jpg")
        completes { wearFab().performClick() }
        waitForWear("log.txt", "pic.jpg")
        // A copy leaves the source in place at the root.
        assertEquals("log", File(watchDir, "log.txt").readText())

        // The Watch crumb goes back to the watch's root.
        crumb("Watch").performClick()
        waitForWear("Photos", "log.txt", "notes.txt")
        select(wearList(), "notes.txt")
        selection().cut()
        openWear("Photos")
        waitForWear("log.txt", "pic.jpg")
        // Pasting a cut moves notes.txt into Photos.
        completes { wearFab().performClick() }
        waitForWear("log.txt", "notes.txt", "pic.jpg")
        assertFalse(File(watchDir, "notes.txt").exists())
    }

    @Test
    fun deletesOnTheWatch() {
        connectInFolders()
        // The positive answer confirms the delete of both a folder and a file, leaving only
        // notes.txt.
        completes {
            select(wearList(), "Photos", "log.txt")
            selection().delete()
            answer(DialogInterface.BUTTON_POSITIVE)
        }
        waitForWear("notes.txt")
    }

    @Test
    fun syncFolderIsSentByTheJobUntilRemoved() {
        // A folder whose name begins like another's doesn't replace it.
        File(phoneDir, "Album Old").mkdirs()
        // Album Old holds its own file, so each folder's file must be saved on its own.
        File(phoneDir, "Album Old/old.mp3").writeText("old")
        connectInFolders()
        select(mobileList(), "Album", "Album Old")
        selection().addSyncFolder()
        val track = File(phoneDir, "Album/track.mp3").absolutePath
        val old = File(phoneDir, "Album Old/old.mp3").absolutePath
        /** Runs the job and waits, two seconds at most, for the files expected to be saved. */
        fun runJob(expected: Int): List<String> {
            // Counting the saved paths before the run leaves only this run's saves in the result.
            val before = ShadowMediaScannerConnection.getSavedPaths().size
            val job = Robolectric.buildService(SyncFoldersJob::class.java).create().get()
            // The job runs until the task is done, then says it has finished.
            assertTrue(job.onStartJob(null))
            assertTrue(AndroidSystem.waitFor { Shadows.shadowOf(job).isJobFinished })
            // maxOf(expected, 1) makes a run that expects nothing still wait the full two seconds.
            // For example, with expected 0 it waits for before + 1 saves, so a late, unwanted save
            // would still be caught.
            AndroidSystem.waitFor(2) { ShadowMediaScannerConnection.getSavedPaths().size >= before + maxOf(expected, 1) }
            return ShadowMediaScannerConnection.getSavedPaths().drop(before)
        }
        // The watch saves the file at its path, which is the phone's own in this one storage.
        assertEquals(setOf(track, old), runJob(2).toSet())
        assertEquals("track", File(track).readText())

        selection().removeSyncFolder()
        // After the folders are removed, a run must save nothing at all.
        assertEquals(emptyList<String>(), runJob(0))
    }

    @Test
    fun watchAnswersEachRequestAndRefusesPathsOutsideStorage() {
        val messages = Wearable.getMessageClient(AndroidSystem.app)
        // send fires a message and does not wait. ask also waits for the reply on the given answer
        // path and returns its data.
        fun send(path: String, payload: String?) = messages.sendMessage("loopback-peer", path, payload?.toByteArray())
        fun ask(path: String, payload: String, answer: String): ByteArray? {
            var reply: ByteArray? = null
            var answered = false
            // Only the expected answer path is taken, so other messages during the wait are
            // ignored.
            val listener = MessageClient.OnMessageReceivedListener { if (it.path == answer) { reply = it.data; answered = true } }
            messages.addListener(listener)
            send(path, payload)
            assertTrue(path, AndroidSystem.waitFor { answered })
            messages.removeListener(listener)
            return reply
        }
        // /request and /bluetooth carry no payload, and each starts the watch activity with its
        // own flag.
        send("/request", null)
        assertTrue(AndroidSystem.waitForActivity(MainActivityWear::class.java).getBooleanExtra(RequestListenerService.WIFI_REQUEST_SENT, false))
        send("/bluetooth", null)
        assertTrue(AndroidSystem.waitForActivity(MainActivityWear::class.java).getBooleanExtra(RequestListenerService.BLUETOOTH_REQUEST_SENT, false))
        // Each entry is the name, then 1 for a folder or 0 for a file, then '?'; Photos is the one
        // folder here.
        assertEquals("Photos1?log.txt0?notes.txt0?", String(ask("/list", "/Watch", "/list_response")!!))
        // A bare name is created inside the Watch folder, as the check below shows.
        ask("/create_directory", "Songs", "/directory_created")
        assertTrue(File(watchDir, "Songs").isDirectory)
        // A rename payload joins the path and the new name with '!'.
        ask("/rename", "/Watch/log.txt!events.txt", "/renamed")
        // /change_directory gets no answer. It names the destination of the next copy or cut, file
        // name included.
        send("/change_directory", "/Watch/Songs/events.txt")
        ask("/copy", "/Watch/events.txt", "/copied")
        send("/change_directory", "/Watch/Songs/moved.txt")
        ask("/cut", "/Watch/notes.txt", "/cut_complete")
        assertEquals(setOf("events.txt", "moved.txt"), File(watchDir, "Songs").list()!!.toSet())
        // The copy left events.txt at the root, while the cut took notes.txt away.
        assertEquals(setOf("Photos", "Songs", "events.txt"), watchDir.list()!!.toSet())
        ask("/delete", "/Watch/Songs", "/deleted")
        assertFalse(File(watchDir, "Songs").exists())

        // Refused paths leave storage untouched and still get their answer.
        val outside = File(storage.parentFile, "outside.txt").apply { writeText("kept") }
        // A refused listing is still answered, with empty data.
        assertArrayEquals(ByteArray(0), ask("/list", "/..", "/list_response"))
        ask("/delete", "/../outside.txt", "/deleted")
        ask("/rename", "/../outside.txt!x.txt", "/renamed")
        // A relative name climbing out of storage must not create the folder.
        ask("/create_directory", "../../../../Escape", "/directory_created")
        ask("/copy", "/../outside.txt", "/copied")
        assertEquals("kept", outside.readText())
        assertFalse(File(storage.parentFile, "Escape").exists())
    }
}
