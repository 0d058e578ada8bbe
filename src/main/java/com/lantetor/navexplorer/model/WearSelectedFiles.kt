/*
 * Keeps the Wear explorer's file selection and clipboard, and mirrors their state in the action
 * drawer's menu. Most changes to either list end with updateMenu, which clears and rebuilds the
 * drawer items, and updateAdapters, which asks MainActivityWear to redraw its lists. Copy and cut
 * take a snapshot of the selection into the clipboard. Paste, delete, rename and folder creation
 * run on a background thread, use RootHelper when the target is a root directory and NavFiles or
 * NavFile otherwise, then post a refresh back to the UI thread. The working directory comes from
 * the topmost open explorer fragment, so the context must be a MainActivityWear.
 */
package com.lantetor.navexplorer.model

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Environment
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.wear.widget.drawer.WearableActionDrawerView
import com.lantetor.navexplorer.R
import com.lantetor.navexplorer.activity.MainActivityWear
import com.lantetor.navexplorer.fragment.DismissibleExplorerFragment
import com.lantetor.navexplorer.fragment.GetInputFragment
import com.lantetor.navexplorer.util.RootHelper
import com.lantetor.navexplorer.util.SettingsUtil
import com.lantetor.navexplorer.util.TransactionHelper
import com.lantetor.navexplorerlibrary.App
import com.lantetor.navexplorerlibrary.NavFile
import com.lantetor.navexplorerlibrary.NavFiles
import net.vrallev.android.cat.Cat

class WearSelectedFiles(val context: Context, val drawer: WearableActionDrawerView) {
    private val menu: Menu
    /**
     * True when the clipboard came from Cut, so the next paste moves the files instead of copying
     * them. updateMenu resets it whenever the selection is empty, and pasteFiles resets it after
     * each paste.
     */
    var cut: Boolean = false
    /**
     * The current selection. Other code reads it and passes it on, and worker threads clear it
     * after a delete, paste or rename.
     */
    var files: ArrayList<NavFile> = arrayListOf()
    /**
     * A separate list built from the selection at copy or cut time, so later selection changes
     * leave it as it was.
     */
    var clipboard: ArrayList<NavFile> = arrayListOf()

    /**
     * The drawer starts with the same items updateMenu gives for an empty selection and clipboard,
     * minus the peek.
     */
    init {
        menu = drawer.menu
        clearMenuItems()
        addAdd()
        addSelectAll()
        addSelectInverse()
        addBookmark()
    }

    /**
     * Walks openFragments from the last (top) entry down and returns the directory of the first
     * exact DismissibleExplorerFragment. Subclasses don't match because javaClass is compared. For
     * example, with [Explorer(A), Input, Explorer(B), Other] it returns B. With no match it falls
     * back to external storage. A matched fragment whose dir is null throws.
     */
    fun getCurrentDirectory(): NavFile {
        val items = (context as MainActivityWear).openFragments
        if (items.size > 0) {
            for (i in items.size - 1 downTo 0) {
                val item = items[i]
                if (item.javaClass == DismissibleExplorerFragment::class.java) {
                    return (item as DismissibleExplorerFragment).dir!!
                }
            }
        }
        return NavFile.fromFile(Environment.getExternalStorageDirectory())
    }

    /**
     * A file that is already selected (by equals) changes nothing: no menu rebuild, no vibration.
     * Only a new selection gives the short buzz.
     */
    fun addFile(file: NavFile) {
        if (!files.contains(file)) {
            files.add(file)
            updateMenu()
            vibrate()
            updateAdapters()
        }
    }

    /**
     * Matches by uri, not equals, so every entry with that uri is removed. The menu and lists
     * refresh even when nothing matched.
     */
    fun removeFile(file: NavFile) {
        files.removeAll { selected -> file.uri == selected.uri }
        updateMenu()
        updateAdapters()
    }

    /**
     * Opens the input screen without a file, which GetInputFragment uses to create something in
     * the current directory through this selection.
     */
    private fun addFile() {
        val inputFragment = GetInputFragment()
        inputFragment.setSelectedFiles(this)
        TransactionHelper.SlideIn(context, inputFragment)
    }

    /**
     * getCurrentDirectory is called again in each branch, so the fragment stack is walked up to
     * twice on this worker thread. Only the lists are refreshed afterwards; the menu is left as it
     * is.
     */
    fun createFolder(fileName: String) {
        object : Thread() {
            override fun run() {
                if (getCurrentDirectory().isRootDirectory) {
                    RootHelper.CreateDirectory(getCurrentDirectory(), fileName, this@WearSelectedFiles)
                } else {
                    getCurrentDirectory().createDirectory(App.appContext, fileName)
                }
                (context as Activity).runOnUiThread(object : Runnable {
                    override fun run() {
                        updateAdapters()
                    }
                })
            }
        }.start()
    }

    private fun copyFiles() {
        Cat.d("Copied files to clipboard")
        // Copying into a new list means clearing or changing the selection later doesn't empty the
        // clipboard. The selection itself stays, so Copy, Cut and Delete remain in the menu.
        clipboard = ArrayList(files)
        cut = false
        updateMenu()
        updateAdapters()
    }

    private fun cutFiles() {
        clipboard = ArrayList(files)
        cut = true
        updateMenu()
        updateAdapters()
    }

    /**
     * Nothing is deleted until the popup's positive button is pressed. The work then runs off the
     * UI thread, and only the refresh is posted back.
     */
    private fun deleteFiles() {
        val popup = WearablePopup.Builder()
            .setText("Are you sure you want to delete?")
            .setPositive(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    object : Thread() {
                        override fun run() {
                            // If any selected file is a root file, the whole selection goes
                            // through the root shell instead of NavFiles.
                            if (NavFiles.filesContainRoot(files)) {
                                RootHelper.DeleteFiles(files, this@WearSelectedFiles)
                                // The shell's commands hold their own files; the selection goes,
                                // as NavFiles.delete empties it.
                                files.clear()
                            } else {
                                NavFiles.delete(context, files)
                            }
                            (context as Activity).runOnUiThread(object : Runnable {
                                override fun run() {
                                    updateMenu()
                                    updateAdapters()
                                }
                            })
                        }
                    }.start()
                }

            })
            .setImage(R.drawable.ic_delete_white_24dp)
            .build()
        popup.show(context as MainActivityWear)
    }

    /**
     * The clipboard isn't cleared here, so Paste stays in the menu and the same files can be
     * pasted again, as copies once cut has been reset.
     */
    private fun pasteFiles() {
        object : Thread() {
            override fun run() {
                if (getCurrentDirectory().isRootDirectory) {
                    RootHelper.PasteFiles(clipboard, getCurrentDirectory(), this@WearSelectedFiles, cut)
                } else {
                    NavFiles.paste(App.appContext, clipboard, getCurrentDirectory(), cut)
                }
                // Resetting cut and clearing the selection before the UI refresh means updateMenu
                // rebuilds the drawer without the selection items.
                cut = false
                files.clear()
                (context as Activity).runOnUiThread(object : Runnable {
                    override fun run() {
                        updateMenu()
                        updateAdapters()
                    }
                })
            }
        }.start()
    }

    /**
     * The lists aren't redrawn here because nothing selected or shown has changed. Only the Paste
     * and Clear items drop out.
     */
    private fun clearClipboard() {
        clipboard.clear()
        updateMenu()
    }

    private fun selectAll() {
        // Replaces the list object with a fresh directory listing, so selections made in other
        // directories are dropped rather than merged.
        files = NavFiles.fetchList(context, getCurrentDirectory())
        updateAdapters()
        updateMenu()
    }

    private fun selectInverse() {
        // Example: the directory holds a, b and c, and a and x (from elsewhere) are selected. The
        // union {a, b, c, x} minus {a, x} leaves b and c. The resulting order follows the HashSet,
        // not the listing.
        val allFiles = NavFiles.fetchList(context, getCurrentDirectory())
        allFiles.addAll(files)
        val noDupes = HashSet<NavFile>()
        noDupes.addAll(allFiles)
        // Keep only the files of the directory that aren't selected yet
        val inverse = ArrayList(noDupes)
        inverse.removeAll(HashSet(files))
        files.clear()
        files.addAll(inverse)
        updateAdapters()
        updateMenu()
    }

    private fun deselectAll() {
        files.clear()
        updateAdapters()
        updateMenu()
    }

    /**
     * The Rename item is added only when exactly one file is selected, so files[0] is that file.
     */
    private fun renameFile() {
        val inputFragment = GetInputFragment()
        inputFragment.setSelectedFiles(this)
        inputFragment.setFile(files[0])
        TransactionHelper.SlideIn(context, inputFragment)
    }

    /**
     * Called back from the input screen with the new name. The root path also receives the
     * selection list, which is cleared afterwards in both branches.
     */
    fun renameFile(file: NavFile,  name: String) {
        Thread(object : Runnable {
            override fun run() {
                if (file.isRootDirectory) {
                    RootHelper.RenameFile(file, name, this@WearSelectedFiles, files)
                } else {
                    file.renameTo(context, name)
                }
                files.clear()
                (context as Activity).runOnUiThread(object : Runnable {
                    override fun run() {
                        updateMenu()
                        updateAdapters()
                    }
                })
            }
        }).start()
    }

    fun bookmarkDirectory() {
        SettingsUtil.AddBookmark(getCurrentDirectory())
    }

    /**
     * The single place where list views learn that selection or directory contents changed. Every
     * selection operation ends here.
     */
    fun updateAdapters() {
        (context as MainActivityWear).updateAdapters()
    }

    /**
     * A linear scan that compares by uri, the same rule removeFile uses, so it can differ from the
     * equals check in addFile.
     */
    fun isFileSelected(file: NavFile): Boolean {
        for (selected in files) {
            if (file.uri == selected.uri) {
                return true
            }
        }
        return false
    }

    /**
     * Rebuilds the menu from scratch in a fixed order: Paste and Clear clipboard when the
     * clipboard has items, then Copy, Cut, Delete, Add, Deselect all and Rename for a single
     * selection. After those come Select all, Inverse and Bookmark. Example: one file selected and
     * an empty clipboard give copy, cut, delete, add, deselect, rename, select all, inverse,
     * bookmark.
     */
    fun updateMenu() {
        clearMenuItems()
        if (clipboard.size > 0) {
            addPaste()
            addClearClipboard()
        }
        if (files.size > 0) {
            addSelectedMenuItems()
            addAdd()
            addDeselectAll()
            if (files.size < 2) {
                addRename()
            }
        } else {
            addAdd()
            // Emptying the selection turns a pending cut into a copy for the next paste.
            cut = false
        }
        addSelectAll()
        addSelectInverse()
        addBookmark()
        // Peeking shows the user that the drawer's items changed.
        drawer.getController().peekDrawer()
    }

    private fun clearMenuItems() {
        menu.clear()
    }

    private fun addSelectedMenuItems() {
        // Each adder checks findItem first, so calling it twice before a clear can't add a second
        // item with the same id.
        if (menu.findItem(R.id.action_copy) == null) {
            menu.add(EXTRA_ITEM_GROUP, R.id.action_copy, 0, R.string.action_copy)
            menu.findItem(R.id.action_copy)
                .setIcon(R.drawable.ic_content_copy_white_24dp)
                .setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        copyFiles()
                        // Returning false leaves the click unconsumed, so the menu's normal
                        // handling of the item still runs after the action.
                        return false
                    }
                })

        }
        if (menu.findItem(R.id.action_cut) == null) {
            menu.add(EXTRA_ITEM_GROUP, R.id.action_cut, 0, R.string.action_cut)
            menu.findItem(R.id.action_cut)
                .setIcon(R.drawable.ic_content_cut_white_24dp)
                .setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        cutFiles()
                        return false
                    }
                })
        }
        if (menu.findItem(R.id.action_delete) == null) {
            menu.add(EXTRA_ITEM_GROUP, R.id.action_delete, 0, R.string.action_delete)
            menu.findItem(R.id.action_delete)
                .setIcon(R.drawable.ic_delete_white_24dp)
                .setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        deleteFiles()
                        return false
                    }
                })
        }
    }

    /**
     * Add appears in every menu state, since updateMenu calls it on both branches.
     */
    private fun addAdd() {
        if (menu.findItem(R.id.action_add) == null) {
            menu.add(EXTRA_ITEM_GROUP, R.id.action_add, 0, R.string.action_add)
            menu.findItem(R.id.action_add)
                .setIcon(R.drawable.ic_add_white_24dp)
                .setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        addFile()
                        return false
                    }
                })
        }
    }

    private fun addPaste() {
        if (menu.findItem(R.id.action_paste) == null) {
            menu.add(EXTRA_ITEM_GROUP, R.id.action_paste, 0, R.string.action_paste)
            menu.findItem(R.id.action_paste)
                .setIcon(R.drawable.ic_content_paste_white_24dp)
                .setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        pasteFiles()
                        return false
                    }
                })
        }
    }

    private fun addClearClipboard() {
        if (menu.findItem(R.id.action_clear_clipboard) == null) {
            menu.add(EXTRA_ITEM_GROUP, R.id.action_clear_clipboard, 0, R.string.action_clear_clipboard)
            menu.findItem(R.id.action_clear_clipboard)
                .setIcon(R.drawable.ic_clear_white_24dp)
                .setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        clearClipboard()
                        return false
                    }
                })
        }
    }

    private fun addSelectAll() {
        if (menu.findItem(R.id.action_select_all) == null) {
            menu.add(EXTRA_ITEM_GROUP, R.id.action_select_all, 0, R.string.action_select_all)
            menu.findItem(R.id.action_select_all)
                .setIcon(R.drawable.ic_select_all_white_24dp)
                .setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        selectAll()
                        return false
                    }

                })
        }
    }

    private fun addSelectInverse() {
        if (menu.findItem(R.id.action_select_inverse) == null) {
            menu.add(EXTRA_ITEM_GROUP, R.id.action_select_inverse, 0, R.string.action_select_inverse)
            menu.findItem(R.id.action_select_inverse)
                .setIcon(R.drawable.ic_flip_to_back_white_24dp)
                .setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        selectInverse()
                        return false
                    }

                })
        }
    }

    private fun addDeselectAll() {
        if (menu.findItem(R.id.action_deselect_all) == null) {
            menu.add(EXTRA_ITEM_GROUP, R.id.action_deselect_all, 0, R.string.action_deselect_all)
            menu.findItem(R.id.action_deselect_all)
                .setIcon(R.drawable.ic_clear_white_24dp)
                .setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        deselectAll()
                        return false
                    }

                })
        }
    }

    private fun addRename() {
        if (menu.findItem(R.id.action_rename) == null) {
            menu.add(EXTRA_ITEM_GROUP, R.id.action_rename, 0, R.string.action_rename)
            menu.findItem(R.id.action_rename)
                .setIcon(R.drawable.ic_edit_white_24dp)
                .setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        renameFile()
                        return false
                    }

                })
        }
    }

    /**
     * The click handler reads the bookmarks again each time, so the dialog shows any changes made
     * since the item was added.
     */
    private fun addBookmark() {
        if (menu.findItem(R.id.action_bookmark) == null) {
            menu.add(EXTRA_ITEM_GROUP, R.id.action_bookmark, 0, R.string.bookmark)
            Cat.d("Added bookmark")
            menu.findItem(R.id.action_bookmark)
                .setIcon(R.drawable.ic_bookmark_white_24dp)
                .setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        val bookmarks = SettingsUtil.GetBookmarks()
                        // names is filled in bookmark order, so the dialog's which index maps
                        // straight back to bookmarks[which].
                        val names = arrayOfNulls<CharSequence>(bookmarks.size)
                        for (i in 0..bookmarks.size - 1) {
                            names[i] = bookmarks[i].name
                        }
                        val builder = AlertDialog.Builder(context)
                        builder.setTitle(R.string.bookmarks)
                            .setPositiveButton(R.string.add, object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    // Add and Remove act on the current directory, not on a chosen
                                    // list entry.
                                    SettingsUtil.AddBookmark(getCurrentDirectory())
                                }

                            })
                            .setNegativeButton(R.string.remove, object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    SettingsUtil.RemoveBookmark(getCurrentDirectory())
                                }

                            })
                            .setItems(names, object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    // The opened explorer shares this selection object, so files
                                    // picked there join the same selection and clipboard.
                                    val dirFragment = DismissibleExplorerFragment()
                                    dirFragment.setDirectory(bookmarks[which])
                                    dirFragment.setSelectedFiles(this@WearSelectedFiles)
                                    TransactionHelper.SlideIn(context, dirFragment)
                                }

                            })
                            .create().show()
                        // The drawer is closed once the dialog is showing, so it doesn't stay open
                        // over the dialog.
                        drawer.getController().closeDrawer()
                        return false
                    }
                })
        }
    }

    /**
     * A 10 ms buzz. From API 26 the amplitude is set to 50 on the 1 to 255 scale. Older versions
     * only take a duration.
     */
    private fun vibrate() {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(10, 50))
        } else {
            vibrator.vibrate(10);
        }
    }

    companion object {
        /**
         * The group id given to every item this class adds to the drawer menu.
         */
        private val EXTRA_ITEM_GROUP = 882384
    }
}
