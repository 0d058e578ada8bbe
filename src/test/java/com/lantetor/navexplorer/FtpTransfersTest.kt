/*
 * Runs the phone explorer, MainActivity, against the watch's FTP server in the same Robolectric
 * process, asserting on the files in the inherited phoneDir and watchDir. Connecting is done by
 * hand. The activity start produced by the phone's request is launched as MainActivityWear, and
 * the activity start that carries the address back is delivered to the phone's controller as a new
 * intent. The tests then drive selection, the two floating buttons, the path bar and the replace
 * or delete dialogs. Several tests check both the lists on screen and the bytes on disk. This
 * class supplies the base class's transport-specific parts: the completion broadcast, how to
 * connect and how to stop the server.
 */
package com.lantetor.navexplorer

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.lantetor.navexplorer.activity.MainActivity
import com.lantetor.navexplorer.activity.MainActivityWear
import com.lantetor.navexplorer.service.FTPService
import com.lantetor.navexplorer.service.FsService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The phone's explorer against the watch's FTP server on 127.0.0.1:2122. */
@RunWith(RobolectricTestRunner::class)
class FtpTransfersTest : PhoneWatchTest() {
    /**
     * The broadcast FTPService names for a finished transfer, handed to the base class.
     */
    override val completeBroadcast = FTPService.BROADCAST_COMPLETE

    @Before
    fun setUp() = AndroidSystem.wifi("127.0.0.1")

    /**
     * Stops the watch's server if it is still running, then has AndroidSystem run the pending
     * service work.
     */
    override fun stop() {
        if (FsService.isRunning()) AndroidSystem.app.stopService(Intent(AndroidSystem.app, FsService::class.java))
        AndroidSystem.runServices()
    }

    /** The phone starts, its request opens the watch's Connect page, and the address comes back. */
    override fun connect() {
        // The controller is kept so the address reply can be delivered to this same activity
        // instance.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        phone = controller.get()
        answerRequest(controller)
    }

    /** The test plays the system for the watch's request listener and the phone's address listener. */
    private fun answerRequest(controller: ActivityController<MainActivity>) {
        // Order matters here. The watch page is started from the intent the phone's request
        // produced, and only after that does the phone receive the intent carrying the address.
        AndroidSystem.start(MainActivityWear::class.java, AndroidSystem.waitForActivity(MainActivityWear::class.java))
        controller.newIntent(AndroidSystem.waitForActivity(MainActivity::class.java))
        // The connection counts as made once the watch list has loaded and its path bar shows at
        // least one crumb.
        assertTrue(AndroidSystem.waitFor { listed() && wearPathBar().childCount > 0 })
    }

    @Test
    fun requestToTheWatchBringsItsAddressAndTheExplorerListsItsStorage() {
        File(storage, "top.txt").writeText("top")
        connect()
        // The first crumb is internal storage, so clicking it lists the storage root: top.txt
        // beside the Phone and Watch folders.
        wearPathBar().getChildAt(0).performClick()
        assertTrue(AndroidSystem.waitFor { listed() && wearList().names().containsAll(listOf("Phone", "Watch", "top.txt")) })
        assertEquals(phone.getString(R.string.internal_storage), wearPathBar().getChildAt(0).findViewById<TextView>(R.id.dir).text)
    }

    @Test
    fun manualAddressThenTryAgainAfterAFailedConnection() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        phone = controller.get()
        // The watch doesn't answer this first request, and no server listens at the address typed.
        AndroidSystem.waitForActivity(MainActivityWear::class.java)
        phone.findViewById<Button>(R.id.connect_manually).performClick()
        answer(DialogInterface.BUTTON_POSITIVE, "127.0.0.1")
        assertTrue(AndroidSystem.waitFor { phone.findViewById<View>(R.id.re_connect_container).visibility == View.VISIBLE })
        assertEquals(phone.getString(R.string.failed_to_connect_to_wear), phone.findViewById<TextView>(R.id.connection_status).text)

        // Try again sends a fresh request. This time it is answered through answerRequest, so the
        // connection completes on the same controller.
        phone.findViewById<Button>(R.id.try_again).performClick()
        answerRequest(controller)
    }

    @Test
    fun anAddressTypedWithoutANetworkOpensWifiSettings() {
        // With no active network, confirming a typed address must open the system Wi-Fi settings
        // instead of trying to connect.
        shadowOf(AndroidSystem.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        phone = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AndroidSystem.waitForActivity(MainActivityWear::class.java)
        phone.findViewById<Button>(R.id.connect_manually).performClick()
        answer(DialogInterface.BUTTON_POSITIVE, "127.0.0.1")
        AndroidSystem.waitForActivity { it.action == Settings.ACTION_WIFI_SETTINGS }
    }

    @Test
    fun browsesTheWatchsFoldersWithPathBarAndUp() {
        // The watch folder starts with Photos, log.txt and notes.txt, and Photos holds pic.jpg, as
        // the waits below show.
        connectInFolders()
        openWear("Photos")
        waitForWear("pic.jpg")
        assertEquals(listOf(phone.getString(R.string.internal_storage), "Watch", "Photos"), crumbs())
        // Both the Watch crumb and, after reopening Photos, the Back key return one level up.
        crumb("Watch").performClick()
        waitForWear("Photos", "log.txt", "notes.txt")
        openWear("Photos")
        waitForWear("pic.jpg")
        phone.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        waitForWear("Photos", "log.txt", "notes.txt")
    }

    @Test
    fun copiesAndCutsFromPhoneToWatchAskingBeforeReplacing() {
        // notes.txt exists on both sides, so the copy asks before replacing. Yes puts the phone's
        // text on the watch, and since this is a copy the phone keeps its file.
        connectInFolders()
        completes {
            select(mobileList(), "notes.txt")
            mobileFab().performClick()
            assertEquals("A file named notes.txt already exists. Replace it?", shadowOf(dialog()).message)
            answer(DialogInterface.BUTTON_POSITIVE)
        }
        assertEquals("phone notes", File(watchDir, "notes.txt").readText())
        assertTrue(File(phoneDir, "notes.txt").exists())

        // Cut and then the watch's button moves Album with its track.mp3 onto the watch and
        // removes it from the phone.
        completes {
            select(mobileList(), "Album")
            selection().cut()
            assertTrue(AndroidSystem.waitFor { listed() })
            wearFab().performClick()
        }
        waitForWear("Album", "Photos", "log.txt", "notes.txt")
        assertEquals("track", File(watchDir, "Album/track.mp3").readText())
        assertFalse(File(phoneDir, "Album").exists())
    }

    @Test
    fun copiesAndCutsFromWatchToPhoneAskingBeforeReplacing() {
        // The extra photo checks that a folder copy merges every file. The phone's differing
        // log.txt sets up a conflict for the move below.
        File(watchDir, "Photos/holiday.jpeg").writeText("holiday")
        File(phoneDir, "log.txt").writeText("an older and longer log")
        connectInFolders()
        completes {
            // Of the two items, only notes.txt conflicts. Declining keeps the phone's notes while
            // Photos still arrives with both pictures.
            select(wearList(), "Photos", "notes.txt")
            wearFab().performClick()
            // The phone's notes.txt stays.
            answer(DialogInterface.BUTTON_NEGATIVE)
        }
        assertEquals("pic", File(phoneDir, "Photos/pic.jpg").readText())
        assertEquals("holiday", File(phoneDir, "Photos/holiday.jpeg").readText())
        assertEquals("phone notes", File(phoneDir, "notes.txt").readText())

        waitForWear("Photos", "log.txt", "notes.txt")
        // Photos and log.txt now both exist on the phone, so the move asks twice. After two yes
        // answers, the watch keeps only notes.txt and the phone's log.txt holds the watch's "log".
        completes {
            select(wearList(), "Photos", "log.txt")
            selection().cut()
            assertTrue(AndroidSystem.waitFor { listed() })
            mobileFab().performClick()
            answer(DialogInterface.BUTTON_POSITIVE)
            answer(DialogInterface.BUTTON_POSITIVE)
        }
        waitForWear("notes.txt")
        assertEquals("log", File(phoneDir, "log.txt").readText())
        assertFalse(File(watchDir, "Photos").exists())
    }

    @Test
    fun copyBetweenWatchFoldersLandsInTheFolderShown() {
        connectInFolders()
        select(wearList(), "log.txt")
        selection().copy()
        openWear("Photos")
        waitForWear("pic.jpg")
        wearFab().performClick()
        waitForWear("log.txt", "pic.jpg")
        assertEquals("log", File(watchDir, "Photos/log.txt").readText())
    }

    @Test
    fun deletesOnTheWatch() {
        connectInFolders()
        // Delete asks for confirmation, and Photos goes with its contents.
        select(wearList(), "Photos", "log.txt")
        selection().delete()
        answer(DialogInterface.BUTTON_POSITIVE)
        waitForWear("notes.txt")
        assertFalse(File(watchDir, "Photos").exists())
    }

    @Test
    fun transferNotificationShowsProgressAndItsCancelEndsTheTransfer() {
        // 500 phone files and 600 watch files of 1000 bytes each make transfers long enough to see
        // a progress value from 1 to 99 and cancel part way.
        val many = File(phoneDir, "Many").apply { mkdirs() }
        repeat(500) { File(many, "f$it.bin").writeBytes(ByteArray(1000)) }
        connectInFolders()
        val lots = File(watchDir, "Lots").apply { mkdirs() }
        repeat(600) { File(lots, "g$it.bin").writeBytes(ByteArray(1000)) }
        // Opening Many and selecting all selects its 500 files, which the phone's button sends to
        // the watch.
        tap(mobileList().row("Many"))
        selection().selectAll()
        mobileFab().performClick()
        val notifications = shadowOf(phone.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        var shown: Notification? = null
        assertTrue(AndroidSystem.waitFor {
            shown = notifications.allNotifications.firstOrNull { it.extras.getInt(Notification.EXTRA_PROGRESS) in 1..99 }
            shown != null
        })
        assertEquals(phone.getString(R.string.cancel), shown!!.actions[0].title)
        // The first action is Cancel. Sending it must clear every notification and the selection,
        // and half a second later fewer than 500 files may have reached the watch.
        shown!!.actions[0].actionIntent.send()
        assertTrue(AndroidSystem.waitFor { notifications.allNotifications.isEmpty() && selection().selectedFilesSize == 0 })
        Thread.sleep(500)
        assertTrue(watchDir.list()!!.count { it.endsWith(".bin") } < 500)

        // A folder's download from the watch stops at Cancel too.
        assertTrue(AndroidSystem.waitFor { listed() && wearList().names().contains("Lots") })
        select(wearList(), "Lots")
        wearFab().performClick()
        assertTrue(AndroidSystem.waitFor { notifications.allNotifications.any { it.actions != null } })
        notifications.allNotifications.first { it.actions != null }.actions[0].actionIntent.send()
        assertTrue(AndroidSystem.waitFor { notifications.allNotifications.isEmpty() })
        // The count taken after the notification is gone must be unchanged a second later, so no
        // more files arrive after Cancel.
        Thread.sleep(300)
        val arrived = File(many, "Lots").list()!!.size
        Thread.sleep(1000)
        assertEquals(arrived, File(many, "Lots").list()!!.size)
    }
}
