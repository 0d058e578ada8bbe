/*
 * Exercises the NavFiles helpers on real files in a navfiles folder under Robolectric's external
 * storage: listing, creating folders, renaming, pasting, deleting and choosing a view type. Each
 * test builds files through file(), wraps them with NavFile.fromFile and checks the result on disk
 * with java.io.File.
 */
package com.lantetor.navexplorerlibrary

import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NavFilesTest {
    /**
     * A getter, so App.appContext is read at each use rather than once when the test object is
     * built.
     */
    private val context get() = App.appContext
    private lateinit var root: File

    @Before
    fun setUp() {
        root = File(Environment.getExternalStorageDirectory(), "navfiles").apply { mkdirs() }
    }

    /**
     * Makes any missing parent folders first, so nested paths such as folder/inner/deep.txt work,
     * then writes the text and returns the file.
     */
    private fun file(path: String, text: String = "x") = File(root, path).apply { parentFile!!.mkdirs(); writeText(text) }

    @Test
    fun listsFolderSortedByName() {
        file("b.txt"); file("a.txt"); File(root, "C").mkdir()
        // C, a.txt, b.txt holds for a case-sensitive name sort, where 'C' (67) precedes 'a' (97),
        // and also for folders first.
        assertEquals(listOf("C", "a.txt", "b.txt"), NavFiles.fetchList(context, NavFile.fromFile(root)).map { it.name })
    }

    @Test
    fun createsFolderAndRenamesFile() {
        val dir = NavFile.fromFile(root).createDirectory(context, "New")!!
        assertTrue(dir.isDirectory && File(root, "New").isDirectory)
        file("old.txt")
        NavFiles.renameFile(context, NavFile.fromFile(File(root, "old.txt")), "new.txt")
        assertFalse(File(root, "old.txt").exists())
        assertEquals("x", File(root, "new.txt").readText())
    }

    @Test
    fun pastesFileAndFolderByCopyAndByCut() {
        val target = NavFile.fromFile(File(root, "target").apply { mkdir() })
        file("copy.txt", "copied")
        file("cut.txt", "moved")
        file("folder/inner/deep.txt", "deep")
        NavFiles.paste(context, arrayListOf(NavFile.fromFile(File(root, "copy.txt"))), target, false)
        // The cut list mixes a plain file with a folder holding a nested tree, so a move must
        // carry the whole tree and remove the source folder.
        NavFiles.paste(context, arrayListOf(NavFile.fromFile(File(root, "cut.txt")), NavFile.fromFile(File(root, "folder"))), target, true)

        assertEquals("copied", File(root, "target/copy.txt").readText())
        assertTrue(File(root, "copy.txt").exists())
        assertEquals("moved", File(root, "target/cut.txt").readText())
        assertFalse(File(root, "cut.txt").exists())
        assertEquals("deep", File(root, "target/folder/inner/deep.txt").readText())
        assertFalse(File(root, "folder").exists())
    }

    @Test
    fun deletesFolderWithItsContents() {
        file("gone/a/b.txt"); file("gone/c.txt")
        // The test expects delete to empty this caller-owned list as well as the disk.
        val files = arrayListOf<Any>(NavFile.fromFile(File(root, "gone")))
        NavFiles.delete(context, files)
        assertFalse(File(root, "gone").exists())
        assertTrue(files.isEmpty())
    }

    @Test
    fun viewTypeFollowsName() {
        assertEquals(NavFiles.VIEW_TYPE_FOLDER, NavFiles.getViewType(NavFile.fromFile(root)))
        // Each BluetoothFile has the same "/" and false, so only the name's extension separates
        // audio, image, apk and plain file.
        assertEquals(NavFiles.VIEW_TYPE_AUDIO, NavFiles.getViewType(BluetoothFile("a.mp3", "/", false)))
        assertEquals(NavFiles.VIEW_TYPE_IMAGE, NavFiles.getViewType(BluetoothFile("a.png", "/", false)))
        assertEquals(NavFiles.VIEW_TYPE_APK, NavFiles.getViewType(BluetoothFile("app.apk", "/", false)))
        assertEquals(NavFiles.VIEW_TYPE_FILE, NavFiles.getViewType(BluetoothFile("notes", "/", false)))
    }
}
