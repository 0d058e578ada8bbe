/*
 * Exercises the phone explorer, MainActivity, on its own. Each test starts from Music/Album,
 * Music/song.mp3 and notes.txt in external storage, with storage granted and the port scan setting
 * off. The tests cover the first listing and the services and jobs it starts, a denied permission,
 * and navigation by rows, path bar and Back, ending with opening a file. They also follow how the
 * selection model drives the menu flags, the title and the floating buttons, and check the
 * settings screen, the drawer's intents and the split view across rotation. start drains the main
 * looper after launch so that work posted during start has run before views are read.
 */
package com.lantetor.navexplorer

import android.Manifest
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Environment
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.DialogFragment
import androidx.preference.ListPreference
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import com.lantetor.navexplorer.activity.MainActivity
import com.lantetor.navexplorer.activity.SettingsActivity
import com.lantetor.navexplorer.service.HostNameListenerService
import com.lantetor.navexplorer.util.SettingsUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PhoneAppTest {
    /**
     * A getter, so the storage directory is looked up on each use.
     */
    private val storage get() = Environment.getExternalStorageDirectory()

    @Before
    fun setUp() {
        File(storage, "Music/Album").mkdirs()
        File(storage, "Music/song.mp3").writeText("song")
        File(storage, "notes.txt").writeText("notes")
        AndroidSystem.grantStorage()
        AndroidSystem.phoneSettings(scan = false)
    }

    /**
     * Launches through AndroidSystem, then idles the main looper so the first listing and other
     * posted work are done before the test reads views.
     */
    private fun start() = AndroidSystem.start(MainActivity::class.java).also { ShadowLooper.idleMainLooper() }

    private fun MainActivity.mobileList() = findViewById<RecyclerView>(R.id.mobile_file_view)

    private fun MainActivity.pathBar() = findViewById<LinearLayout>(R.id.mobile_current_folder)

    @Test
    fun startListsInternalStorageLooksForTheWatchAndStartsItsServices() {
        val activity = start()
        assertEquals(listOf("Music", "notes.txt"), activity.mobileList().names())
        // Launch starts HostNameListenerService and schedules exactly one job, with id 0.
        assertEquals(HostNameListenerService::class.java.name, AndroidSystem.nextStartedService()?.component?.className)
        val jobs = (activity.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs
        assertEquals(listOf(0), jobs.map { it.id })
        // The watch app in this tree declares the capability, so the lookup finds the watch.
        assertTrue(AndroidSystem.waitFor { SettingsUtil.wearConnected })
    }

    @Test
    fun deniedStorageCloses() {
        // With both storage permissions denied, start must request them, and a denial reported
        // under the activity's request code must finish it.
        shadowOf(AndroidSystem.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = start()
        assertNotNull(shadowOf(activity).lastRequestedPermission)
        activity.onRequestPermissionsResult(MainActivity.PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE,
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun browsesFoldersWithPathBarAndBackAndOpensAFile() {
        val activity = start()
        // Opening Music makes it the last crumb. Clicking the crumb before it returns to the root
        // listing.
        tap(activity.mobileList().row("Music"))
        assertEquals(listOf("Album", "song.mp3"), activity.mobileList().names())
        val crumbs = activity.pathBar()
        assertEquals("Music", crumbs.getChildAt(crumbs.childCount - 1).findViewById<TextView>(R.id.dir).text)
        crumbs.getChildAt(crumbs.childCount - 2).performClick()
        assertEquals(listOf("Music", "notes.txt"), activity.mobileList().names())

        // Album is empty, so the list is empty, and Back returns to Music's two entries.
        tap(activity.mobileList().row("Music"))
        tap(activity.mobileList().row("Album"))
        assertTrue(activity.mobileList().names().isEmpty())
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(listOf("Album", "song.mp3"), activity.mobileList().names())

        // Opening a file starts ACTION_VIEW with a content URI under the app's provider authority,
        // and that URI reads back the file's text, "song".
        tap(activity.mobileList().row("song.mp3"))
        var opened: Intent? = null
        assertTrue(AndroidSystem.waitFor { AndroidSystem.nextStartedActivity()?.also { opened = it } != null })
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        assertEquals("com.lantetor.navexplorer.provider", opened!!.data!!.authority)
        assertEquals("song", activity.contentResolver.openInputStream(opened!!.data!!)!!.reader().readText())
    }

    @Test
    fun selectionDrivesTheMenuAndTheButtons() {
        val activity = start()
        val selection = activity.selectedFiles!!
        // Each FrameLayout holds its button as child 0.
        val mobileFab = activity.findViewById<android.widget.FrameLayout>(R.id.mobile_fab).getChildAt(0)
        assertEquals(activity.getString(R.string.add_mobile_folder), mobileFab.contentDescription)
        // At rest both buttons show New folder's icon.
        val wearFab = activity.findViewById<android.widget.FrameLayout>(R.id.quick_action_fab).getChildAt(0)
        assertEquals(listOf(R.drawable.vector_add, R.drawable.vector_add),
            listOf(mobileFab, wearFab).map { shadowOf((it as android.widget.ImageView).drawable).createdFromResId })

        // A tap on a row's icon and a long press on another row both select. With 2 files, delete
        // and copy show but rename does not, the phone button becomes the send-to-watch action and
        // the title reads "2".
        activity.mobileList().row("notes.txt").findViewById<View>(R.id.icon).performClick()
        longPress(activity.mobileList().row("Music"))
        assertEquals(2, selection.selectedFilesSize)
        assertTrue(selection.displayDeleteAction && selection.displayCopyAction && !selection.displayRenameAction)
        assertEquals(activity.getString(R.string.transfer_to_wear), mobileFab.contentDescription)
        assertEquals("2", activity.supportActionBar!!.title)

        // Deselecting everything returns the menu flags and the phone button to rest.
        selection.deselectAll()
        assertEquals(0, selection.selectedFilesSize)
        assertFalse(selection.displayDeleteAction)
        assertEquals(activity.getString(R.string.add_mobile_folder), mobileFab.contentDescription)

        // notes.txt is selected, and inverting leaves only Music. With exactly one file selected,
        // rename is offered.
        selection.addFile(selection.let { com.lantetor.navexplorerlibrary.NavFile.fromFile(File(storage, "notes.txt")) })
        selection.selectInverse()
        assertEquals(1, selection.selectedFilesSize)
        assertTrue(selection.isFileSelected(com.lantetor.navexplorerlibrary.NavFile.fromFile(File(storage, "Music"))))
        assertTrue(selection.displayRenameAction)
        // Select all holds each row once, the one already selected too.
        selection.selectAll()
        assertEquals(2, selection.selectedFilesSize)
        assertEquals("2", activity.supportActionBar!!.title)

        // After copy there is something to clear, so the clear action shows, and clearing hides it
        // again.
        selection.copy()
        assertTrue(selection.displayClearClipboardAction)
        selection.clearClipboard()
        assertFalse(selection.displayClearClipboardAction)
    }

    @Test
    fun settingsScreenChoosesTheThemeForTheNextStartAndTheScan() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = settings.supportFragmentManager.fragments[0] as androidx.preference.PreferenceFragmentCompat
        val theme = fragment.findPreference<ListPreference>("nav_theme")!!
        // Clicking the list preference opens its dialog on the main looper. That dialog is then
        // found by the preference library's dialog tag.
        theme.performClick()
        ShadowLooper.idleMainLooper()
        val choice = (settings.supportFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") as DialogFragment).dialog as AlertDialog
        // Clicking the row at the index of "dark" and idling again saves "dark" as the theme.
        choice.listView.performItemClick(null, theme.findIndexOfValue("dark"), 0)
        ShadowLooper.idleMainLooper()
        assertEquals("dark", SettingsUtil.getTheme(settings))
        // The switch writes the scan setting as soon as it changes, in both directions.
        fragment.findPreference<SwitchPreferenceCompat>("scan_open_ports")!!.isChecked = true
        assertTrue(SettingsUtil.getAutoScan(settings))
        fragment.findPreference<SwitchPreferenceCompat>("scan_open_ports")!!.isChecked = false
        assertFalse(SettingsUtil.getAutoScan(settings))

        // Without Wi-Fi the phone starts in Bluetooth mode and lists the watch's files under the theme.
        shadowOf(AndroidSystem.app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI, false)
        // With the night mode reset, start applies the saved dark theme as MODE_NIGHT_YES.
        // Resetting again at the end keeps that mode out of later tests.
        newProcessNightMode()
        val phone = start()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        val wearList = phone.findViewById<RecyclerView>(R.id.wear_file_view)
        // Without Wi-Fi, the wear pane must become visible and list Music and notes.txt.
        assertTrue(AndroidSystem.waitFor { wearList.visibility == View.VISIBLE && wearList.names() == listOf("Music", "notes.txt") })
        newProcessNightMode()
    }

    /**
     * The night mode as a new process has it. AppCompat recreates every started activity when the
     * mode changes, and those that tests leave started belong to no test any more: they are forgotten.
     */
    private fun newProcessNightMode() {
        // The delegate set is private and static, so reflection opens it. Clearing it before
        // setDefaultNightMode is what stops the change from reaching activities of earlier tests.
        AppCompatDelegate::class.java.getDeclaredField("sActiveDelegates").run { isAccessible = true; (get(null) as MutableCollection<*>).clear() }
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
    }

    @Test
    fun drawerLinksStartTheirIntents() {
        val activity = start()
        AndroidSystem.nextStartedService()
        val navigation = activity.findViewById<com.google.android.material.navigation.NavigationView>(R.id.nav_view)
        // Selects a drawer item through the activity's own handler and returns the activity intent
        // it started, failing when there is none.
        fun open(id: Int): Intent {
            activity.onNavigationItemSelected(navigation.menu.findItem(id))
            return AndroidSystem.nextStartedActivity()!!
        }
        assertEquals(SettingsActivity::class.java.name, open(R.id.nav_settings).component!!.className)
        assertEquals(com.lantetor.navexplorer.activity.PurchaseActivity::class.java.name, open(R.id.nav_donate).component!!.className)
        // Share and mail are wrapped in choosers, so the real intent is read from EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, open(R.id.nav_share).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        assertEquals("mailto:", open(R.id.nav_mail).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
        assertEquals("market://details?id=com.lantetor.navmusic", open(R.id.nav_music).dataString)
        assertEquals("market://details?id=com.lantetor.navcasts", open(R.id.nav_casts).dataString)
        assertEquals("market://details?id=com.lantetor.navbooks", open(R.id.nav_books).dataString)
        assertEquals("http", open(R.id.nav_download).data!!.scheme)
        assertEquals("https", open(R.id.german_translation).data!!.scheme)

        // Without a store app, a store page's item leaves the app running.
        shadowOf(AndroidSystem.app).checkActivities(true)
        activity.onNavigationItemSelected(navigation.menu.findItem(R.id.nav_music))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun rotationTurnsTheSplitView() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val split = activity.findViewById<LinearLayout>(R.id.split_view)
        // Both panes show, side by side in landscape and one above the other in portrait.
        fun panes(width: Int, height: Int): List<Pair<Int, Int>> {
            split.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            return listOf(split.getChildAt(0), split.getChildAt(2)).map { it.measuredWidth to it.measuredHeight }
        }
        // The controller still holding the same activity shows that the rotation is handled in
        // place, with no recreation.
        controller.configurationChange(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertEquals(activity, controller.get())
        assertEquals(LinearLayout.HORIZONTAL, split.orientation)
        // At 1920×1080 each pane must fill the height and take 900 to 960 of the width, about half
        // of it each. Portrait at 1080×1920 mirrors this along the other axis.
        assertTrue(panes(1920, 1080).all { (width, height) -> width in 900..960 && height == 1080 })
        controller.configurationChange(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        assertEquals(LinearLayout.VERTICAL, split.orientation)
        assertTrue(panes(1080, 1920).all { (width, height) -> width == 1080 && height in 900..960 })
    }
}
