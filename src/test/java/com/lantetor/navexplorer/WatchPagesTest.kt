/*
 * Robolectric tests, run with native graphics so views draw real pixels, that open files of each
 * kind from the watch's list and switch drawer pages. They also enter and leave ambient mode, and
 * check the review notice and the store request a watch sends to the phone. setUp puts a real 4 by
 * 4 PNG at the storage root beside 10-byte placeholders for a video, a song and an app package.
 * list lays out the root content frame's RecyclerView, row waits until a row with the given name
 * appears in it, and tap presses that row.
 */
package com.lantetor.navexplorer

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.wearable.Wearable
import com.lantetor.navexplorer.activity.MainActivityWear
import com.lantetor.navexplorer.activity.PackageInstaller
import com.lantetor.navexplorer.activity.ReviewActivity
import com.lantetor.navexplorer.fragment.DisplayImageFragment
import com.lantetor.navexplorer.fragment.DisplayVideoFragment
import com.lantetor.navexplorer.fragment.OpenWithFragment
import org.achartengine.GraphicalView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round")
class WatchPagesTest {
    private val storage get() = Environment.getExternalStorageDirectory()

    @Before
    fun setUp() {
        // Written through Bitmap.compress so the image viewer gets a decodable picture.
        File(storage, "photo.png").outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(storage, "clip.mp4").writeBytes(ByteArray(10))
        File(storage, "song.mp3").writeBytes(ByteArray(10))
        File(storage, "app.apk").writeBytes(ByteArray(10))
        AndroidSystem.grantStorage()
    }

    /**
     * Unlike WatchAppTest's start, this does not wait for rows; row does that for each name.
     */
    private fun start() = AndroidSystem.start(MainActivityWear::class.java)

    private fun list(activity: MainActivityWear): RecyclerView {
        // This is the list in the content frame, not the topmost page's, so taps after a viewer
        // opens still reach the root listing.
        return activity.findViewById<View>(R.id.content).findViewById<RecyclerView>(R.id.recycler).apply {
            // Measured and laid out by hand at 454 by 3000 pixels so every file row is bound as a
            // child.
            measure(View.MeasureSpec.makeMeasureSpec(454, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 454, 3000)
        }
    }

    private fun row(activity: MainActivityWear, name: String): View {
        var row: View? = null
        AndroidSystem.waitFor {
            val list = list(activity)
            // Null when no child shows that exact name; the ?. turns a child without a file_name
            // view into a mismatch.
            row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.file_name)?.text == name }
            row != null
        }
        // Throws when the wait ended without such a row.
        return row!!
    }

    private fun tap(activity: MainActivityWear, name: String) {
        val row = row(activity, name)
        val down = SystemClock.uptimeMillis()
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300f, 10f, 0))
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 300f, 10f, 0))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun filesOpenInTheirViewersAndAnApkInTheInstaller() {
        val activity = start()
        tap(activity, "photo.png")
        // A PNG opens the image viewer page.
        assertTrue(activity.openFragments.last() is DisplayImageFragment)
        tap(activity, "clip.mp4")
        assertTrue(activity.openFragments.last() is DisplayVideoFragment)
        tap(activity, "song.mp3")
        // An mp3 opens the open-with page rather than a player.
        assertTrue(activity.openFragments.last() is OpenWithFragment)
        activity.openFragments.last().view!!.findViewById<View>(R.id.navmusic).performClick()
        // The page's navmusic button asks for a store page.
        assertEquals("market://details?id=com.lantetor.navmusic", AndroidSystem.nextStartedActivity()!!.dataString)

        // With an su binary on the PATH, PackageInstaller gets the package, else the system installer.
        tap(activity, "app.apk")
        val install = AndroidSystem.nextStartedActivity()!!
        // The expected intent depends on whether RootTools finds root on the machine running the
        // tests.
        if (com.stericson.RootTools.RootTools.isRootAvailable()) {
            assertEquals(PackageInstaller::class.java.name, install.component!!.className)
        } else {
            assertEquals("application/vnd.android.package-archive", install.type)
            // Masking with the flag checks that the read grant bit is set, whatever other flags
            // the intent carries.
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // With root, PackageInstaller runs the install through the root shell and closes.
        val installer = Robolectric.buildActivity(PackageInstaller::class.java, Intent()
            .putExtra("com.lantetor.navexplorer.extra_directory", File(storage, "app.apk").path)).setup().get()
        // isFinishing turns true once the installer has finished.
        assertTrue(AndroidSystem.waitFor { installer.isFinishing })
        // Ten bytes are no package, so the install fails, and says so.
        assertEquals("App install failed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun photosChartSettingsAndAmbientPages() {
        val activity = start()
        // The navigation drawer's page at index 4 also lists photo.png, and tapping it there opens
        // the same viewer.
        activity.wearableNavigationDrawer.setCurrentItem(4, false)
        // Lets the page switch apply before the row is looked for.
        ShadowLooper.idleMainLooper()
        tap(activity, "photo.png")
        assertTrue(activity.openFragments.last() is DisplayImageFragment)

        activity.wearableNavigationDrawer.setCurrentItem(1, false)
        // Page 1 counts as shown once a chart library view sits in the chart frame.
        assertTrue(AndroidSystem.waitFor { activity.findViewById<FrameLayout>(R.id.chart)?.getChildAt(0) is GraphicalView })

        activity.wearableNavigationDrawer.setCurrentItem(0, false)
        ShadowLooper.idleMainLooper()
        // Page 0's content is a TextView showing the settings title.
        assertEquals(activity.getString(R.string.settings), (activity.supportFragmentManager.findFragmentById(R.id.content)!!.view as TextView).text)

        val drawer = activity.wearableActionDrawer
        // null stands for no ambient details.
        activity.ambientCallback.onEnterAmbient(null)
        // Ambient mode hides the action drawer, and leaving it shows the drawer again.
        assertEquals(View.INVISIBLE, drawer.visibility)
        // The content turns transparent, so the window's own black shows at the screen's edge.
        val decor = activity.window.decorView
        val screen = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(android.graphics.Canvas(screen))
        // An x of 2 at half height lies near the round screen's left edge.
        assertEquals(Color.BLACK, screen.getPixel(2, decor.height / 2))
        activity.ambientCallback.onExitAmbient()
        assertEquals(View.VISIBLE, drawer.visibility)
    }

    @Test
    fun reviewNotificationAfterThreeDaysLeadsToTheStorePage() {
        val preferences = AndroidSystem.app.getSharedPreferences(AndroidSystem.app.getString(R.string.app_name), Context.MODE_PRIVATE)
        // One second past three days, so the three-day mark has passed whether it is compared
        // strictly or not.
        preferences.edit().putLong("Auto delete Downloads", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3) - 1000).commit()
        // The notice is posted when the activity starts.
        start()
        // single fails unless exactly one notification was posted.
        val notification = shadowOf(AndroidSystem.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Enjoying Nav Explorer?", notification.extras.getString(Notification.EXTRA_TITLE))
        // Tapping the notice opens ReviewActivity.
        assertEquals(ReviewActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // ReviewActivity opens the store page and finishes at once.
        val review = Robolectric.buildActivity(ReviewActivity::class.java).setup().get()
        assertEquals("market://details?id=com.lantetor.navexplorer", AndroidSystem.nextStartedActivity()!!.dataString)
        assertTrue(review.isFinishing)
    }

    @Test
    fun thePhoneOpensTheStorePageThatTheWatchAsksFor() {
        val node = Wearable.getNodeClient(AndroidSystem.app).connectedNodes.result!![0]
        // The message goes to the first connected node, with the app path as its path and the name
        // navcasts as its bytes.
        Wearable.getMessageClient(AndroidSystem.app).sendMessage(node.id, AndroidSystem.app.getString(R.string.NAL_app_path), "navcasts".toByteArray())
        var store: Intent? = null
        // also keeps the started activity, since the condition only returns whether one was found.
        assertTrue(AndroidSystem.waitFor { AndroidSystem.nextStartedActivity()?.also { store = it } != null })
        assertEquals("market://details?id=com.lantetor.navcasts", store!!.dataString)
    }
}
