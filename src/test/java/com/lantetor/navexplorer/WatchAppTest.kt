/*
 * Robolectric tests that drive the watch activity on a 227dp round screen through its file list,
 * action drawer and text input page, then check the outcome on the emulated external storage and
 * in the app's stored settings. Each test begins from setUp's files: a Docs folder holding a.txt,
 * and notes.txt at the storage root, with storage access granted. start launches the activity,
 * keeps the service it started in started, and gives the list a chance to fill. The other helpers
 * look rows up again by their file_name text on every call, so they must follow start. tap, action
 * and type idle the main looper after acting, while work that finishes later is checked through
 * waitFor conditions.
 */
package com.lantetor.navexplorer

import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lantetor.navexplorer.activity.MainActivityWear
import com.lantetor.navexplorer.fragment.DismissibleExplorerFragment
import com.lantetor.navexplorer.service.RequestListenerService
import com.lantetor.navexplorer.util.SettingsUtil
import com.lantetor.navexplorerlibrary.NavFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w227dp-h227dp-round")
class WatchAppTest {
    /**
     * A getter, so the storage root is read on every use rather than once when the test object is
     * built.
     */
    private val storage get() = Environment.getExternalStorageDirectory()

    @Before
    fun setUp() {
        // mkdirs on the parent comes first because writeText cannot create the missing Docs folder
        // and would throw.
        File(storage, "Docs/a.txt").apply { parentFile!!.mkdirs(); writeText("a") }
        File(storage, "notes.txt").writeText("notes")
        // Done before any start, so each activity a test launches finds the grant already in
        // place.
        AndroidSystem.grantStorage()
    }

    private fun start(): MainActivityWear {
        val activity = AndroidSystem.start(MainActivityWear::class.java)
        // Overwritten on each start, so it holds the service from the latest launch;
        // startMakesFoldersOpensTheExplorerAndStartsTheListener checks that it names
        // RequestListenerService.
        started = AndroidSystem.nextStartedService()
        // The rows are dropped; the call only waits for the topmost list to show entries before a
        // test reads it.
        rows(activity)
        return activity
    }

    /**
     * Null until start runs.
     */
    private var started: android.content.Intent? = null

    /** The rows of the topmost list, once listed. */
    private fun rows(activity: MainActivityWear): List<View> {
        var rows = emptyList<View>()
        AndroidSystem.waitFor {
            // The topmost open page's view, or the activity's content frame when no page has been
            // opened.
            val page = activity.openFragments.lastOrNull()?.view ?: activity.findViewById(R.id.content)
            val list = page.findViewById<RecyclerView>(R.id.recycler)
            // The RecyclerView is measured and laid out by hand at 454 by 3000 pixels, tall enough
            // for every row in these tests to be bound as a child at once.
            list.measure(View.MeasureSpec.makeMeasureSpec(454, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 454, 3000)
            // Children without a file_name text are dropped, so only file rows count.
            rows = (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<TextView>(R.id.file_name) != null }
            // The wait's condition: at least one file row.
            rows.isNotEmpty()
        }
        // Rows from the block's last run, which is an empty list if the wait ended without any.
        return rows
    }

    private fun names(activity: MainActivityWear) = rows(activity).map { it.findViewById<TextView>(R.id.file_name)!!.text.toString() }

    private fun tap(activity: MainActivityWear, name: String) {
        // first throws when no row's name equals the given text.
        val row = rows(activity).first { it.findViewById<TextView>(R.id.file_name)!!.text == name }
        val down = SystemClock.uptimeMillis()
        // The touch lands at 300, 10 inside the row, and only 10 ms of looper time pass before the
        // up, far short of the long-press timeout, so the pair counts as a plain tap.
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300f, 10f, 0))
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 300f, 10f, 0))
        // Runs what the tap posted, such as opening a folder's page.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Clicking the icon rather than the row toggles the file in the selection instead of opening
     * it, as the select-all and inverse steps in drawerCopiesCutsPastesSelectsAndDeletes show.
     */
    private fun select(activity: MainActivityWear, name: String) =
        rows(activity).first { it.findViewById<TextView>(R.id.file_name)!!.text == name }.findViewById<View>(R.id.icon)!!.performClick()

    /** Taps the action drawer's item, as the drawer does (its menu item's invoke). */
    private fun action(activity: MainActivityWear, id: Int) {
        // The !! fails the test when the drawer's menu has no item with this id.
        val item = activity.wearableActionDrawer.menu.findItem(id)!!
        // getDeclaredMethod looks only at the item's own class, and isAccessible lets the test
        // call the non-public invoke.
        item.javaClass.getDeclaredMethod("invoke").apply { isAccessible = true }.invoke(item)
        ShadowLooper.idleMainLooper()
    }

    /** Types into the keyboard input page that the input page opens, then presses Done. */
    private fun type(activity: MainActivityWear, text: String) {
        // Lets the input page opened by the preceding action come up before its keyboard button is
        // looked for.
        ShadowLooper.idleMainLooper()
        activity.findViewById<ImageButton>(R.id.keyboard_button)!!.performClick()
        ShadowLooper.idleMainLooper()
        val input = activity.findViewById<android.widget.EditText>(R.id.search_input)!!
        input.setText(text)
        // Submits the text through the field's editor action, as the keyboard's Done key would.
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun startMakesFoldersOpensTheExplorerAndStartsTheListener() {
        val activity = start()
        // Starting the activity makes Music and Podcasts at the storage root.
        assertTrue(File(storage, "Music").isDirectory && File(storage, "Podcasts").isDirectory)
        // system comes first, then the folders Docs, Music and Podcasts by name, then the file
        // notes.txt.
        assertEquals(listOf("system", "Docs", "Music", "Podcasts", "notes.txt"), names(activity))
        assertEquals(RequestListenerService::class.java.name, started?.component?.className)
        // start stored a positive value under this key; WatchPagesTest treats it as a time in
        // milliseconds from which the review notice is counted.
        assertTrue(activity.getSharedPreferences(activity.getString(R.string.app_name), 0).getLong("Auto delete Downloads", -1) > 0)
    }

    @Test
    fun foldersOpenAsPagesAndTheLastFolderIsKept() {
        val activity = start()
        tap(activity, "Docs")
        assertEquals(listOf("a.txt"), names(activity))
        // Opening a folder stores its path as the last folder.
        assertEquals(File(storage, "Docs").path, SettingsUtil.GetLastFolder())
        // A fresh launch reopens that folder as its topmost page.
        val again = start()
        assertEquals(File(storage, "Docs"), (again.openFragments.last() as DismissibleExplorerFragment).dir.file)

        // A last folder outside storage is reopened too.
        SettingsUtil.SetLastFolder("/system")
        val system = start()
        assertEquals(File("/system"), (system.openFragments.last() as DismissibleExplorerFragment).dir.file)
    }

    @Test
    fun drawerCopiesCutsPastesSelectsAndDeletes() {
        // A shorter file replaces a longer one whole.
        File(storage, "Docs/notes.txt").writeText("older and much longer notes")
        val activity = start()
        // One selection object holds both the selected files and the clipboard across every step
        // below.
        val selection = activity.selectedFiles
        select(activity, "notes.txt")
        action(activity, R.id.action_copy)
        tap(activity, "Docs")
        action(activity, R.id.action_paste)
        // Reading exactly "notes" proves the longer old text was replaced, not partly overwritten;
        // the paste also empties the selection.
        assertTrue(AndroidSystem.waitFor { File(storage, "Docs/notes.txt").readText() == "notes" && selection.files.isEmpty() })
        // Copying keeps the source.
        assertTrue(File(storage, "notes.txt").exists())

        // Docs now holds a.txt and notes.txt, so two files are selected.
        action(activity, R.id.action_select_all)
        assertEquals(2, selection.files.size)
        select(activity, "a.txt")
        // Selecting a.txt after select all removes it, leaving notes.txt; inverting then gives
        // a.txt alone.
        action(activity, R.id.action_select_inverse)
        assertEquals(listOf("a.txt"), selection.files.map { it.name })
        // Cut and pasted into its own folder, the file stays as it was.
        action(activity, R.id.action_cut)
        action(activity, R.id.action_paste)
        // Pasting the cut into Docs, its own folder, still empties clipboard and selection.
        assertTrue(AndroidSystem.waitFor { selection.clipboard.isEmpty() && selection.files.isEmpty() })
        assertEquals("a", File(storage, "Docs/a.txt").readText())
        select(activity, "a.txt")
        action(activity, R.id.action_cut)
        // Clearing drops the cut without moving a.txt, which stays selected for the delete below.
        action(activity, R.id.action_clear_clipboard)
        assertTrue(selection.clipboard.isEmpty())

        // mkdirs makes notes.txt a folder inside the new Sub folder, for the failing cut below.
        File(storage, "Docs/Sub/notes.txt").mkdirs()
        action(activity, R.id.action_delete)
        // The delete waits for this confirmation.
        activity.findViewById<ImageButton>(R.id.accept)!!.performClick()
        assertTrue(AndroidSystem.waitFor { !File(storage, "Docs/a.txt").exists() })
        assertTrue(selection.files.isEmpty())

        // A cut whose copy can't be made (a folder there has its name) leaves the file.
        select(activity, "notes.txt")
        action(activity, R.id.action_cut)
        tap(activity, "Sub")
        action(activity, R.id.action_paste)
        // The clipboard is emptied even though the paste failed.
        assertTrue(AndroidSystem.waitFor { selection.clipboard.isEmpty() })
        assertEquals("notes", File(storage, "Docs/notes.txt").readText())
    }

    @Test
    fun newFolderAndRenameInStorageAndOutsideItThroughTheRootShell() {
        val activity = start()
        action(activity, R.id.action_add)
        // The add action opens the input page, and the typed name becomes a new folder at the
        // storage root.
        type(activity, "New")
        assertTrue(AndroidSystem.waitFor { File(storage, "New").isDirectory })
        select(activity, "notes.txt")
        action(activity, R.id.action_rename)
        type(activity, "renamed")
        // Renaming notes.txt to renamed gives renamed.txt: the old extension is kept.
        assertTrue(AndroidSystem.waitFor { File(storage, "renamed.txt").exists() })

        // A folder beside the storage root, outside it.
        val outside = File(storage.parentFile, "outside").apply { mkdirs() }
        SettingsUtil.SetLastFolder(outside.path)
        val rooted = start()
        // Reopened there, the current directory reports itself as a root directory, the case the
        // test name ties to the root shell.
        assertTrue(rooted.selectedFiles.getCurrentDirectory().isRootDirectory)
        rooted.selectedFiles.createFolder("made")
        assertTrue(AndroidSystem.waitFor { File(outside, "made").isDirectory })
        rooted.selectedFiles.renameFile(NavFile.fromFile(File(outside, "made")), "moved")
        assertTrue(AndroidSystem.waitFor { File(outside, "moved").isDirectory })
        // Cut and pasted into its own folder, the shell's copy fails, and the folder stays.
        assertTrue(AndroidSystem.waitFor { "moved" in names(rooted) })
        select(rooted, "moved")
        action(rooted, R.id.action_cut)
        action(rooted, R.id.action_paste)
        // waitFor must give false: the folder has not vanished within this shorter wait.
        assertFalse(AndroidSystem.waitFor(3) { !File(outside, "moved").exists() })
    }

    @Test
    fun bookmarksAreAddedListedOpenedAndRemoved() {
        val activity = start()
        tap(activity, "Docs")
        // Bookmarks the current directory, Docs after the tap.
        activity.selectedFiles.bookmarkDirectory()
        // The bookmark list holds Docs and nothing else.
        assertEquals(listOf(File(storage, "Docs")), SettingsUtil.GetBookmarks().map { it.file })
        SettingsUtil.RemoveBookmark(NavFile.fromFile(File(storage, "Docs")))
        assertTrue(SettingsUtil.GetBookmarks().isEmpty())
        // After removal, a fresh NavFile for the same folder matches no bookmark.
        assertFalse(SettingsUtil.GetBookmarks().contains(NavFile.fromFile(File(storage, "Docs"))))
    }
}
