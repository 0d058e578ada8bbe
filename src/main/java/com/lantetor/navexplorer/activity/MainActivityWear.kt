/*
 * Hosts the watch's main screen once storage permissions are granted. The screen is a drawer
 * layout: picking an item in the top navigation drawer swaps the content fragment and locks or
 * unlocks the bottom action drawer. Fragments opened on top of the content are recorded in
 * openFragments and removed on the next swap. Ambient mode hides, dims or clears views by their
 * tags and restores them on exit. Intents carrying a Wi‑Fi or Bluetooth request flag jump to the
 * connect or files item, and the Bluetooth path also messages each connected Wear node from a
 * background thread.
 */
package com.lantetor.navexplorer.activity

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.wear.ambient.AmbientModeSupport
import androidx.wear.widget.drawer.WearableActionDrawerView
import androidx.wear.widget.drawer.WearableDrawerLayout
import androidx.wear.widget.drawer.WearableNavigationDrawerView

import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Wearable
import com.lantetor.navexplorer.R
import com.lantetor.navexplorer.adapter.NavigationAdapter
import com.lantetor.navexplorer.fragment.ConnectFragment
import com.lantetor.navexplorer.fragment.DismissibleExplorerFragment
import com.lantetor.navexplorer.fragment.ExplorerFragmentWear
import com.lantetor.navexplorer.fragment.ImageGalleryWear
import com.lantetor.navexplorer.fragment.SettingsFragment
import com.lantetor.navexplorer.fragment.StatsFragment
import com.lantetor.navexplorer.model.TopMenuItem
import com.lantetor.navexplorer.model.WearSelectedFiles
import com.lantetor.navexplorer.service.RequestListenerService
import com.lantetor.navexplorer.util.ReviewHelper
import com.lantetor.navexplorer.util.SettingsUtil
import com.lantetor.navexplorer.util.ViewHelper
import com.lantetor.navexplorerlibrary.App
import com.lantetor.navexplorerlibrary.NavFiles

import java.io.File
import java.util.concurrent.ExecutionException

import net.vrallev.android.cat.Cat

/**
 * The drawers, selectedFiles and the listener service are only set up in startMain, which runs
 * after both storage permissions are granted, so the lateinit fields are unset until then.
 */
class MainActivityWear : FragmentActivity(), AmbientModeSupport.AmbientCallbackProvider {
    lateinit var wearableActionDrawer: WearableActionDrawerView
    lateinit var wearableNavigationDrawer: WearableNavigationDrawerView
    /**
     * Fragments recorded through notifyFragmentOpened; removeAllOpenFragments removes them from
     * the fragment manager and empties the list on every switchToView.
     */
    val openFragments = ArrayList<Fragment>()
    /**
     * Views tagged "hide" that onEnterAmbient made invisible; onExitAmbient restores their
     * visibility and clears this list.
     */
    private val hideViews = ArrayList<View>()
    private val antiAliasViews = ArrayList<View>()
    private val blackViews = ArrayList<View>()
    private var explorerFragment: ExplorerFragmentWear? = null
    /**
     * Visibility of each hidden view before ambient mode, keyed by the view's index in hideViews;
     * it is never cleared, so entries are overwritten on the next entry into ambient mode.
     */
    private val imageMap: MutableMap<Int, Int> = mutableMapOf()
    /**
     * Created in startMain before the navigation listener can open the explorer, which receives
     * it.
     */
    lateinit var selectedFiles: WearSelectedFiles

    /**
     * Only the permission check runs here; the layout is inflated later by startMain.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkPermissions()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        // Both permission requests use the same request code, so this branch handles either
        // answer.
        when (requestCode) {
            PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE -> {
                // An empty result array means the request was cancelled; nothing happens and the
                // screen stays without content.
                if (grantResults.isNotEmpty()) {
                    // Only the first result is read, since each request asks for a single
                    // permission: granted starts the screen, denied closes the activity.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startMain()
                    } else {
                        finish()
                    }
                    return
                }
            }
        }
    }

    /**
     * If both permissions are already held, the screen starts at once and no request is made;
     * otherwise each missing permission is requested on its own, and the result arrives in
     * onRequestPermissionsResult.
     */
    fun checkPermissions() {
        val haveReadPermission = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE)
        val haveWritePermission = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (haveReadPermission == PackageManager.PERMISSION_GRANTED && haveWritePermission == PackageManager.PERMISSION_GRANTED) {
            startMain()
        }
        if (haveWritePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
            } else {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
            }
        }
        if (haveReadPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
            } else {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
            }
        }
    }

    /**
     * Order matters: the layout must be set before views are looked up, and selectedFiles must
     * exist before the explorer branch of the listener hands it to a new fragment.
     */
    private fun startMain() {
        createMusicFolder()
        NavFiles.createMusicFolder()
        NavFiles.createPodcastsFolder()
        setContentView(R.layout.activity_main_wear)
        try {
            // A failure to attach ambient support is logged and the screen runs without ambient
            // callbacks.
            AmbientModeSupport.attach(this) //enter/exit ambient mode
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

        val blackTheme = SettingsUtil.GetBlackTheme()
        if (blackTheme) {
            val mainLayout = findViewById<View>(R.id.drawer_layout)
            mainLayout.setBackgroundColor(Color.BLACK)
        }
        wearableActionDrawer = findViewById(R.id.bottom_action_drawer)
        wearableActionDrawer.setPeekOnScrollDownEnabled(true)
        selectedFiles = WearSelectedFiles(this, wearableActionDrawer)

        wearableNavigationDrawer = findViewById(R.id.top_navigation_drawer)
        // The adapter is built from the menu resources, and the listener below matches on the
        // selected item's visible text, so reordering the menu does not change which fragment each
        // label opens.
        val navigationAdapter = NavigationAdapter(this, initializeMenuItems())
        wearableNavigationDrawer.setAdapter(navigationAdapter)
        wearableNavigationDrawer.addOnItemSelectedListener(object : WearableNavigationDrawerView.OnItemSelectedListener {
            override fun onItemSelected(pos: Int) {
                val text: String = navigationAdapter.getItemText(pos)

                when {
                    text == getString(R.string.settings) -> {
                        switchToView(SettingsFragment())
                        wearableActionDrawer.controller.closeDrawer()
                        wearableActionDrawer.setIsLocked(true)
                    }
                    text == getString(R.string.stats) -> {
                        switchToView(StatsFragment())
                        wearableActionDrawer.controller.closeDrawer()
                        wearableActionDrawer.setIsLocked(true)
                    }
                    text == getString(R.string.connect) -> {
                        switchToView(ConnectFragment())
                        wearableActionDrawer.controller.closeDrawer()
                        wearableActionDrawer.setIsLocked(true)
                    }
                    // The explorer is the only destination that unlocks and shows the action
                    // drawer; every other destination closes and locks it. The new fragment is
                    // kept in explorerFragment so updateAdapters can refresh it.
                    text == getString(R.string.explorer) -> {
                        explorerFragment = ExplorerFragmentWear()
                        explorerFragment!!.setSelectedFiles(selectedFiles)
                        switchToView(explorerFragment!!)
                        wearableActionDrawer.setIsLocked(false)
                        wearableActionDrawer.controller.closeDrawer()
                        wearableActionDrawer.visibility = View.VISIBLE
                    }
                    text == getString(R.string.photos) -> {
                        switchToView(ImageGalleryWear())
                        wearableActionDrawer.controller.closeDrawer()
                        wearableActionDrawer.setIsLocked(true)
                    }
                }
            }
        })
        goToFiles()

        // Ask user for review
        ReviewHelper.AskForReview(this)

        // The launching intent may already carry a request flag, so it is handled once the drawers
        // exist.
        checkForRequest(intent)
        val listenerServiceIntent = Intent(this, RequestListenerService::class.java)
        startService(listenerServiceIntent)
    }

    override fun getAmbientCallback(): AmbientModeSupport.AmbientCallback {
        return object : AmbientModeSupport.AmbientCallback() {
            override fun onEnterAmbient(ambientDetails: Bundle?) {
                super.onEnterAmbient(ambientDetails)
                // Each call gathers the tagged views anew from the drawer layout, so views added
                // since the last ambient period are included.
                hideViews.clear()
                hideViews.addAll(ViewHelper
                        .getViewsByTag(findViewById(R.id.drawer_layout), "hide"))
                for (v in hideViews) {
                    // The prior visibility is saved before hiding so onExitAmbient can put back
                    // views that were already GONE or INVISIBLE.
                    imageMap[hideViews.indexOf(v)] = v.visibility
                    v.visibility = View.INVISIBLE
                }
                antiAliasViews.clear()
                antiAliasViews.addAll(ViewHelper
                        .getViewsByTag(findViewById(R.id.drawer_layout), "anti-alias"))
                Cat.d("Got " + antiAliasViews.size + " Text views")
                // Text views lose anti-aliasing and image views get a fully transparent
                // background; other view types in this list are left unchanged.
                for (v in antiAliasViews) {
                    if (v is TextView) {
                        v.paint.isAntiAlias = false
                    } else {
                        if (v is ImageView) {
                            v.background.alpha = 0
                        }
                    }
                }
                blackViews.clear()
                blackViews.addAll(ViewHelper
                        .getViewsByTag(findViewById(R.id.drawer_layout), "black"))
                for (v in blackViews) {
                    // Mutated so that the black shared with the window's background stays opaque.
                    v.background.mutate().alpha = 0
                }
                // Both drawers are closed so no open drawer stays on screen while ambient.
                wearableActionDrawer.controller.closeDrawer()
                wearableNavigationDrawer.controller.closeDrawer()
            }

            override fun onExitAmbient() {
                super.onExitAmbient()
                for (v in hideViews) {
                    // A view with no saved visibility stays INVISIBLE instead of becoming visible.
                    var visibility = imageMap[hideViews.indexOf(v)]
                    if (visibility == null) visibility = View.INVISIBLE
                    v.visibility = visibility
                }
                hideViews.clear()
                for (v in antiAliasViews) {
                    if (v is TextView) {
                        v.paint.isAntiAlias = true
                    } else {
                        if (v is ImageView) {
                            // 255 is full opacity, undoing the alpha of 0 set on entry.
                            v.background.alpha = 255
                        }
                    }
                }
                antiAliasViews.clear()
                for (v in blackViews) {
                    v.background.alpha = 255
                }
                blackViews.clear()
            }
        }
    }

    /**
     * Selects the third navigation item without animation; which fragment that shows depends on
     * the item text at position 2 of menu_items_array_names.
     */
    fun goToFiles() {
        wearableNavigationDrawer.setCurrentItem(2, false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        checkForRequest(intent)
    }

    /**
     * The Wi‑Fi flag is checked first, so an intent carrying both flags only opens the connect
     * screen.
     */
    private fun checkForRequest(intent: Intent) {
        if (intent.getBooleanExtra("wifi_request_sent", false)) {
            showConnect()
        } else if (intent.getBooleanExtra("bluetooth_request_sent", false)) {
            goToFiles()
            try {
                // The toast uses the application context; a BadTokenException is logged instead of
                // ending the flow.
                Toast.makeText(App.getAppContext(), "Connecting over bluetooth", Toast.LENGTH_SHORT).show()
            } catch (e: WindowManager.BadTokenException) {
                e.printStackTrace()
            }

            // getDefaultAdapter returns null on a device without Bluetooth, in which case no
            // message is sent.
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // enable() turns an adapter that is off on, and leaves one that is on as it is.
            if (bluetoothAdapter != null) {
                bluetoothAdapter.enable()
                // A separate thread is used because Tasks.await blocks until the node list is
                // ready and throws when called on the main thread.
                val sendBluetoothRequest = object : Thread() {
                    override fun run() {
                        val messageClient = Wearable.getMessageClient(applicationContext)
                        val nodeListTask = Wearable.getNodeClient(applicationContext).connectedNodes
                        try {
                            val nodes = Tasks.await(nodeListTask)
                            for (node in nodes) {
                                // Each connected node gets one message on the Bluetooth message
                                // path with no payload.
                                messageClient.sendMessage(
                                        node.id,
                                        getString(R.string.NAL_bluetooth_message_path),
                                        null
                                )
                                        .addOnCompleteListener {
                                            Cat.d("Successfully sent message")
                                        }
                                        .addOnSuccessListener { }
                                        .addOnFailureListener { e ->
                                            Cat.e(e.message)
                                            try {
                                                // A failed send is reported to the user with a short
                                                // toast.
                                                Toast.makeText(
                                                                App.getAppContext(),
                                                                App.getAppContext().getString(R.string.failed_mobile_connection),
                                                                Toast.LENGTH_SHORT
                                                        )
                                                        .show()
                                            } catch (e: WindowManager.BadTokenException) {
                                                e.printStackTrace()
                                            }
                                        }
                            }
                        } catch (e: ExecutionException) {
                            //TODO: handle exception
                            e.printStackTrace()
                        } catch (e: InterruptedException) {
                            //TODO: handle exception
                            e.printStackTrace()
                        }
                    }
                }
                sendBluetoothRequest.start()
            }
        }
    }

    /**
     * Each entry in menu_items_array_names is itself the name of a string array resource; its
     * first two strings become one TopMenuItem. For example, an entry named "menu_x" is looked up
     * as R.array.menu_x. A name with no matching array gives identifier 0, and reading it throws.
     */
    private fun initializeMenuItems(): ArrayList<TopMenuItem> {
        val resourceNames = resources.getStringArray(R.array.menu_items_array_names)
        val items = ArrayList<TopMenuItem>()
        for (resourceName in resourceNames) {
            val menuItemResourceId = resources.getIdentifier(resourceName, "array", packageName)
            val menuItem = resources.getStringArray(menuItemResourceId)
            items.add(TopMenuItem(menuItem[0], menuItem[1]))
        }
        return items
    }

    /**
     * Refreshes the file list in the main explorer and in every open fragment whose class is
     * exactly DismissibleExplorerFragment, skipping those whose adapter is null. It requires the
     * explorer item to have been opened first, since explorerFragment is dereferenced with !!.
     */
    fun updateAdapters() {
        explorerFragment!!.fileAdapter.updateFiles()
        for (i in openFragments.indices) {
            // The class comparison is exact, so subclasses of DismissibleExplorerFragment are not
            // refreshed.
            if (openFragments[i].javaClass == DismissibleExplorerFragment::class.java) {
                if ((openFragments[i] as DismissibleExplorerFragment).fileAdapter != null) {
                    (openFragments[i] as DismissibleExplorerFragment).fileAdapter.updateFiles()
                }
            }
        }
    }

    private fun createMusicFolder() {
        // The folder is built under the external storage root, the reason the write permission is
        // required before startMain.
        val f = File(Environment.getExternalStorageDirectory().toString() + "/Music")
        var ret = true
        if (!f.exists()) {
            ret = f.mkdir()
            if (!ret) {
                Cat.e("Couldn't create music directory.")
            }
        }
        // ret stays true when the folder already existed, so this line also logs when nothing was
        // created.
        if (ret) {
            Cat.d("Created music directory")
        }
    }

    /**
     * Fragments stacked through notifyFragmentOpened are removed first, then the content area is
     * replaced with the new fragment.
     */
    fun switchToView(nextFrag: Fragment) {
        removeAllOpenFragments()
        // commit throws IllegalStateException once the activity has saved its state; the switch is
        // then skipped and logged.
        try {
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.content, nextFrag)
                    .commit()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

        // Any swipe-to-dismiss overlay left in the drawer layout is removed so it does not cover
        // the new content.
        if (findViewById<View>(R.id.swipe_dismiss) != null) {
            (findViewById<View>(R.id.drawer_layout) as WearableDrawerLayout).removeView(findViewById(R.id.swipe_dismiss))
        }
    }

    /**
     * Selects the fourth navigation item and hides the action drawer entirely, not just locking
     * it.
     */
    private fun showConnect() {
        wearableNavigationDrawer.setCurrentItem(3, false)
        wearableActionDrawer.visibility = View.GONE
    }

    /**
     * Must be called for every fragment shown above the content area so that the next switchToView
     * removes it.
     */
    fun notifyFragmentOpened(nextFrag: Fragment) {
        openFragments.add(nextFrag)
    }

    /**
     * Each fragment is removed in its own committed transaction before the list is emptied.
     */
    private fun removeAllOpenFragments() {
        for (i in openFragments.indices) {
            val fragment = openFragments[i]
            supportFragmentManager.beginTransaction().remove(fragment).commit()
        }
        openFragments.clear()
    }

    companion object {
        /**
         * Used as the request code for both the read and the write request.
         */
        const val PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1
    }
}
