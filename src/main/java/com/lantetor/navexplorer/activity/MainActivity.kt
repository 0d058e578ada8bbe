/*
 * MainActivity hosts the file explorer, a navigation drawer of storage locations and links, and an
 * options menu for acting on selected files. On create it applies the night mode, wires the
 * toolbar and drawer, checks storage permissions, starts the host-name listener service and
 * schedules a periodic folder sync job. Once permissions are granted, it queries the Wearable
 * capability API for watch nodes, updates a status view, and opens an ExplorerFragment over Wi-Fi
 * when a network is active or over Bluetooth otherwise. One shared SelectedFiles instance decides
 * which menu entries appear and how the back key behaves. Each SD card entry uses its index in ext
 * as both its drawer menu id and its activity request code.
 */
package com.lantetor.navexplorer.activity

import android.Manifest
import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.lantetor.navexplorer.R
import com.lantetor.navexplorer.fragment.ExplorerFragment
import com.lantetor.navexplorer.model.SelectedFiles
import com.lantetor.navexplorer.service.HostNameListenerService
import com.lantetor.navexplorer.service.SyncFoldersJob
import com.lantetor.navexplorer.util.ContactHelper
import com.lantetor.navexplorer.util.SettingsUtil
import com.lantetor.navexplorerlibrary.App
import com.lantetor.navexplorerlibrary.NavFile
import com.lantetor.navexplorerlibrary.NavFiles
import com.lantetor.navexplorerlibrary.NetworkHelper

import java.util.concurrent.TimeUnit

import net.vrallev.android.cat.Cat

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, CapabilityClient.OnCapabilityChangedListener {

    /** Set of all nodes with the app installed on the watch.  */
    private var mWearNodesWithApp: Set<Node>? = null

    /**
     * Created in onCreate before any call to setToExplorer, which hands it to each new
     * ExplorerFragment; onKeyDown dereferences it with !!, so it must be set before key events
     * arrive.
     */
    var selectedFiles: SelectedFiles? = null
        private set
    private var mainLayout: DrawerLayout? = null
    private var content: FrameLayout? = null
    /**
     * SD card paths, filled once by updateNavView from NavFiles.getSdCardPaths; a path's index
     * here is its drawer menu id and its folder-picker request code.
     */
    lateinit var ext: Array<String>
    private var sdCardIds = intArrayOf()
    /**
     * Replaced by a new instance each time setToExplorer builds the explorer, so other code must
     * read it at use time rather than keep a reference.
     */
    var explorerFragment = ExplorerFragment()
    /**
     * Decides whether setToExplorer builds a new fragment (false) or reconnects the existing one
     * (true); the drawer's Wi-Fi and Bluetooth entries clear it to force a fresh fragment.
     */
    private var explorerOpened: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        updateTheme()

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        mainLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        // Must exist before the permission check below, because onPermissionGranted can open the
        // explorer right away and pass this object to the fragment.
        selectedFiles = SelectedFiles(this)

        //Set up the toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        content = findViewById<FrameLayout>(R.id.content)
        val toggle = ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer.addDrawerListener(toggle)
        toggle.syncState()

        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)

        // Below API 23 storage permissions come with the install, so the runtime request is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions()
        } else {
            onPermissionGranted()
        }

        // On newer Android, starting a service while the app is in the background throws
        // IllegalStateException; it is swallowed so creation still finishes without the listener
        // service.
        val intent = Intent(this, HostNameListenerService::class.java)
        try {
            startService(intent)
        } catch (ise: IllegalStateException) {
        }

        scheduleTask()
    }

    /**
     * Runs before super.onCreate, so AppCompat applies the chosen night mode as the activity is
     * made instead of recreating it, and the layout inflates under it. Unknown theme
     * values fall back to battery saver.
     */
    private fun updateTheme() {
        val theme = SettingsUtil.getTheme(App.appContext)
        val themeId: Int = when (theme) {
            "light" -> AppCompatDelegate.MODE_NIGHT_NO
            "dark" -> AppCompatDelegate.MODE_NIGHT_YES
            "battery_saver" -> AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
            "system_default" -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            else -> AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
        }
        AppCompatDelegate.setDefaultNightMode(themeId)
    }

    /**
     * A new intent for the running activity reconnects over Wi-Fi; if the explorer is already open
     * this calls connect() and resets its directory to null.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setToExplorer(null, false)
    }

    override fun onDestroy() {
        // The capability listener holds this activity; it goes with it.
        Wearable.getCapabilityClient(this).removeListener(this, CAPABILITY_WEAR_APP)
        super.onDestroy()
    }

    /**
     * The first back press only closes an open drawer; the default handling runs only when the
     * drawer is closed.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Schedules SyncFoldersJob under job id 0 to run every two hours, only while the device is
     * idle and charging and has any network. Scheduling again with the same id replaces the
     * pending job, so calling this on every launch keeps a single job. A NoClassDefFoundError is
     * logged and no job is scheduled.
     */
    fun scheduleTask() {

        try {
            val serviceComponent = ComponentName(this, SyncFoldersJob::class.java)
            val builder = JobInfo.Builder(0, serviceComponent)
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            builder.setRequiresDeviceIdle(true)
            builder.setRequiresCharging(true)
            builder.setPeriodic(TimeUnit.HOURS.toMillis(2))

            val jobScheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val scheduledJob = builder.build()
            Cat.d("Scheduled a job with id " + scheduledJob.id)
            jobScheduler.schedule(builder.build())
        } catch (e: NoClassDefFoundError) {
            e.printStackTrace()
        }
    }

    /**
     * Back is consumed in stages: first it clears any selection, then it moves up one directory,
     * and only at the root with nothing selected does the default handling run. Example: with two
     * files selected in a subfolder, the first press deselects, the second goes up, and a later
     * press at the root reaches onBackPressed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (selectedFiles!!.selectedFilesSize > 0) {
                selectedFiles!!.deselectAll()
                return false
            } else if (!selectedFiles!!.isRootDir) {
                selectedFiles!!.goUp()
                return false
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each menu build reads the SelectedFiles display flags, so an entry appears only while its
     * flag is true. Select all and select inverse are always added. Clear clipboard, rename and
     * remove sync folder get no icon, no action placement, or neither.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)

        if (selectedFiles?.displayCopyAction == true)
            menu.add(0, ID_COPY, 0, resources.getString(R.string.action_copy))
                    .setIcon(R.drawable.ic_content_copy_white_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        if (selectedFiles?.displayCutAction == true)
            menu.add(0, ID_CUT, 0, resources.getString(R.string.action_cut))
                    .setIcon(R.drawable.ic_content_cut_white_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        if (selectedFiles?.displayAddAction == true)
            menu.add(0, ID_ADD, 0, resources.getString(R.string.action_add))
                    .setIcon(R.drawable.ic_add_white_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        if (selectedFiles?.displayDeleteAction == true)
            menu.add(0, ID_DELETE, 0, resources.getString(R.string.action_delete))
                    .setIcon(R.drawable.ic_delete_white_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        if (selectedFiles?.displayClearClipboardAction == true)
            menu.add(0, ID_CLEAR_CLIPBOARD, 0, resources.getString(R.string.action_clear_clipboard))
                    .setIcon(R.drawable.ic_clear_white_24dp)

        if (selectedFiles?.displayRenameAction == true) {
            menu.add(0, ID_RENAME, 0, resources.getString(R.string.action_rename))
                    .setIcon(R.drawable.ic_edit_white_24dp)
        }
        if (selectedFiles?.displayAddSyncFolder == true) {
            menu.add(0, ID_SYNC_FOLDERS, 0, R.string.add_sync_folder)
                    .setIcon(R.drawable.ic_sync_white_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        if (selectedFiles?.displayRemoveSyncFolder == true) {
            menu.add(0, ID_REMOVE_SYNC, 0, getString(R.string.remove_sync_folder))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        menu.add(0, ID_SELECT_ALL, 0, resources.getString(R.string.action_select_all))
                .setIcon(R.drawable.ic_select_all_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, ID_SELECT_INVERSE, 0, resources.getString(R.string.action_select_inverse))
                .setIcon(R.drawable.ic_flip_to_back_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }

    /**
     * Each custom id maps to one SelectedFiles action and is consumed; unknown ids go to the
     * default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            ID_COPY -> {
                selectedFiles?.copy()
                return true
            }
            ID_CUT -> {
                selectedFiles?.cut()
                return true
            }
            ID_DELETE -> {
                selectedFiles?.delete()
                return true
            }
            ID_ADD -> {
                selectedFiles?.addFolder()
                return true
            }
            ID_SELECT_ALL -> {
                selectedFiles?.selectAll()
                return true
            }
            ID_SELECT_INVERSE -> {
                selectedFiles?.selectInverse()
                return true
            }
            ID_CLEAR_CLIPBOARD -> {
                selectedFiles?.clearClipboard()
                return true
            }
            ID_DESELECT_ALL -> {
                selectedFiles?.deselectAll()
                return true
            }
            ID_RENAME -> {
                selectedFiles?.renameFile()
                return true
            }
            ID_SYNC_FOLDERS -> {
                selectedFiles?.addSyncFolder()
                return true
            }
            ID_REMOVE_SYNC -> {
                selectedFiles?.removeSyncFolder()
                return true
            }
            // The toolbar's home button does double duty: while a deselect action is offered it
            // clears the selection, otherwise it opens the drawer.
            android.R.id.home -> {
                if (selectedFiles?.displayDeselectAllAction == true)
                    selectedFiles?.deselectAll()
                else {
                    val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
                    drawer.openDrawer(GravityCompat.START)
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Items are matched first by fixed ids and drawer resources; any other id is treated as an SD
     * card index into ext. The drawer is closed after every choice.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        Cat.d("Clicked id $id")

        when (id) {
            // Internal storage leaves explorerOpened untouched, so an open explorer just
            // reconnects and returns to a null directory.
            ID_INTERNAL_STORAGE -> setToExplorer()
            R.id.nav_connect_wifi -> {
                // Wi-Fi still goes through the automatic choice, which can fall back to Bluetooth
                // when no network is active.
                explorerOpened = false
                setToExplorer()
            }
            R.id.nav_connect_bluetooth -> {
                explorerOpened = false
                setToExplorer(null, true)
            }
            R.id.german_translation -> {
                val intent = Intent(Intent.ACTION_VIEW, "https://translator.example/channel".toUri())
                ContextCompat.startActivity(this, intent, null)
            }
            R.id.nav_download -> {
                val intent = Intent(Intent.ACTION_VIEW, "http://app-maker.example/navexplorer-support/".toUri())
                ContextCompat.startActivity(this, intent, null)
            }
            // These three entries launch other apps by package name through NavFiles.openApp.
            R.id.nav_music -> NavFiles.openApp(this, "com.lantetor.navmusic")
            R.id.nav_casts -> NavFiles.openApp(this, "com.lantetor.navcasts")
            R.id.nav_books -> NavFiles.openApp(this, "com.lantetor.navbooks")
            R.id.nav_donate -> startActivity(Intent(this, PurchaseActivity::class.java))
            R.id.nav_share -> {
                val sendIntent = Intent(Intent.ACTION_SEND)
                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_TEXT, "market://details?id=com.lantetor.navexplorer")
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "File transfer app for Wear OS!")
                startActivity(Intent.createChooser(sendIntent, "Share"))
            }
            R.id.nav_mail -> ContactHelper.startEmail(this)
            R.id.nav_settings -> {
                setToSettings()
            }
            else -> {
                Cat.d("SD Cards clicked")
                for (sdCardPath in ext) {
                    val sdCardId = ext.indexOf(sdCardPath)
                    if (id == sdCardId) {
                        val sdCardPersist = SettingsUtil.getSdCardPersist(applicationContext) ?: ""
                        if (sdCardPersist.contains("%3A")) {
                            val index = sdCardPersist.indexOf("%3A").plus(3)
                            if (sdCardPersist.replace(sdCardPersist.subSequence(0, index).toString(), "").isEmpty()) {
                                val uri = sdCardPersist.toUri()
                                gotSDCard(uri)
                                Cat.d("Opening SD Card $uri")
                                continue
                            }
                        }

                        // With no usable stored URI, the user picks the folder, and the card's
                        // index serves as request code.
                        askForDirectory(sdCardId)
                    }
                }
            }

        }

        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Opens the system tree picker; the chosen folder comes back to onActivityResult under the
     * same request code.
     */
    private fun askForDirectory(requestCode: Int) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        startActivityForResult(intent, requestCode)
        Toast.makeText(this, "Select the directory of your SD Card", Toast.LENGTH_SHORT).show()
    }

    /**
     * Matches the request code against the SD card indexes. On RESULT_OK it stores the URI string
     * for later drawer clicks and opens it; any other result shows a warning toast. ext is
     * lateinit and is filled only by updateNavView, so the isInitialized check avoids an exception
     * when a result arrives before that.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)

        if (this::ext.isInitialized) {
            for (sdCardPath in ext) {
                val sdCardId = ext.indexOf(sdCardPath)
                if (requestCode == sdCardId) {
                    Cat.d("Got request code")
                    if (resultCode == Activity.RESULT_OK) {
                        Cat.d("Result is OK")
                        val uri = resultData!!.data
                        if (uri != null) {
                            val stringUri = uri.toString()
                            SettingsUtil.setSdCardPersist(this, stringUri)
                            gotSDCard(uri)
                        }
                    } else {
                        Toast.makeText(this, "Didn't get directory. Transfer may not work.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

    }

    /**
     * Takes a persistable read and write grant on the picked tree, wraps it as a NavFile and opens
     * the explorer there through the automatic Wi-Fi or Bluetooth choice. A SecurityException from
     * either grant call only shows a toast.
     */
    private fun gotSDCard(treeUri: Uri) {
        Cat.d("Uri is $treeUri")
        try {
            // Persist URI permissions across restarts of the app
            grantUriPermission(packageName, treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            contentResolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val docFile = NavFile.fromTreeUri(this, treeUri)
            setToExplorer(docFile)
        } catch (se: SecurityException) {
            se.printStackTrace()
            Toast.makeText(this, "Could not get SD card permission.", Toast.LENGTH_SHORT).show()
            return
        }
    }

    /**
     * Updates the status view first; while mWearNodesWithApp is null it shows the searching text.
     * If a watch was marked connected earlier, the capability search is skipped. Both branches
     * open the explorer.
     */
    private fun onPermissionGranted() {
        verifyNodeAndUpdateUI()
        if (SettingsUtil.wearConnected) {
            setToExplorer()
        } else {
            findWearDevicesWithApp()
            setToExplorer()
        }
    }

    /**
     * Registers for capability changes and also asks once for the current state. FILTER_ALL counts
     * nodes that declare the capability even when they are not reachable right now. A failed query
     * only logs, leaving the status at searching until a change event arrives.
     */
    private fun findWearDevicesWithApp() {
        val capabilityClient = Wearable.getCapabilityClient(this)

        // Initial request to find wear devices with our app installed
        capabilityClient.addListener(this, CAPABILITY_WEAR_APP)
        Wearable.getCapabilityClient(this)
                .getCapability(
                        CAPABILITY_WEAR_APP, CapabilityClient.FILTER_ALL)
                .addOnCompleteListener(
                        object : OnCompleteListener<CapabilityInfo> {
                            override fun onComplete(task: Task<CapabilityInfo>) {
                                if (task.isSuccessful) {
                                    Cat.d("Capability request succeeded.")
                                    val capabilityInfo = task.result!!
                                    mWearNodesWithApp = capabilityInfo.nodes
                                    verifyNodeAndUpdateUI()
                                } else {
                                    Cat.d("Capability request failed to return any results.")
                                }
                            }
                        }
                )
    }

    /**
     * Change events go through the same path as the first query result, so the UI tracks watches
     * that install or remove the app.
     */
    override fun onCapabilityChanged(capabilityInfo: CapabilityInfo) {
        Cat.d("Capability changed")
        mWearNodesWithApp = capabilityInfo.nodes
        verifyNodeAndUpdateUI()
    }

    /**
     * The status view exists only while a layout that contains it is shown; without it nothing
     * happens. A non-empty node set records wearConnected, which onPermissionGranted checks to
     * skip the search. It then drops the capability listener and reconnects the explorer.
     */
    private fun verifyNodeAndUpdateUI() {
        val connectionStatus = findViewById<TextView>(R.id.connection_status)
        if (connectionStatus != null) {
            Cat.d("verifyNodeAndUpdateUI()")

            val wearNodesWithApp: Set<Node>? = mWearNodesWithApp

            if (wearNodesWithApp == null) {
                connectionStatus.text = getString(R.string.looking_for_devices)
                Cat.d("Waiting on Results for both connected nodes and nodes with app")
            } else if (wearNodesWithApp.isEmpty()) {
                connectionStatus.text = getString(R.string.app_not_installed)
                findViewById<View>(R.id.progressBar2).visibility = View.GONE
                val icon = findViewById<ImageView>(R.id.selected_icon)
                icon.setImageResource(R.drawable.watch_sync_failure_grey)
                findViewById<View>(R.id.connect_manually).visibility = View.GONE
                Cat.d("App not installed")
            } else {
                connectionStatus.text = getString(R.string.connecting_to_wear)
                SettingsUtil.wearConnected = true
                Wearable.getCapabilityClient(this).removeListener(this, CAPABILITY_WEAR_APP)
                setToExplorer()
            }
        }
    }


    /**
     * Proceeds at once when both permissions are granted. Each denied permission is requested on
     * its own under the same request code, and both rationale branches make the same request.
     * onRequestPermissionsResult looks only at grantResults[0].
     */
    private fun checkPermissions() {
        val readPermissionCheck = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE)
        val writePermissionCheck = ContextCompat
                .checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (readPermissionCheck == PackageManager.PERMISSION_GRANTED && writePermissionCheck == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted()
        }
        if (writePermissionCheck == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
            }
        }
        if (readPermissionCheck == PackageManager.PERMISSION_DENIED) {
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
     * A denial finishes the activity. An empty result array, as from an interrupted request,
     * returns without opening the explorer.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE -> {
                if (grantResults.isNotEmpty()) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        onPermissionGranted()
                    } else {
                        finish()
                    }
                }
                return
            }
        }
    }

    /**
     * split_view exists only in some layouts. Landscape places the panes side by side with a
     * vertical divider divider_size wide. Portrait stacks them with a horizontal divider
     * divider_size tall. Any other orientation keeps the current layout, but the menu is still
     * refreshed.
     */
    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val splitLayout = findViewById<LinearLayout>(R.id.split_view)
        if (splitLayout != null) {
            val divider = findViewById<View>(R.id.divider)

            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                splitLayout.orientation = LinearLayout.HORIZONTAL
                divider.layoutParams = LinearLayout.LayoutParams(
                        resources.getDimension(R.dimen.divider_size).toInt(),
                        ViewGroup.LayoutParams.MATCH_PARENT)
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                splitLayout.orientation = LinearLayout.VERTICAL
                divider.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        resources.getDimension(R.dimen.divider_size).toInt())
            }
            selectedFiles?.updateMenu()
        }
    }

    /**
     * Picks the transport: Wi-Fi hardware plus an active network means Wi-Fi; otherwise Bluetooth
     * is switched on and used. Example: a phone with Wi-Fi hardware but no network gets Bluetooth,
     * and a device without Wi-Fi hardware always does. getDefaultAdapter is null on devices
     * without Bluetooth, so enable is then skipped.
     */
    private fun setToExplorer(documentFile: NavFile? = null) {
        Cat.d("Connecting to whatever is available")
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (hasWiFi()) {
            if (NetworkHelper.hasActiveNetwork()) {
                Cat.d("Wifi is enabled")
                setToExplorer(documentFile, false)
            } else {
                Cat.e("WiFi not available or not enabled")
                bluetoothAdapter?.enable()
                setToExplorer(documentFile, true)
            }
        } else {
            bluetoothAdapter?.enable()
            setToExplorer(documentFile, true)
        }


    }

    /**
     * If no explorer is open, builds a new fragment, passes it the shared selection, directory and
     * mode, and swaps it into the content frame. Otherwise the existing fragment reconnects on the
     * chosen transport and takes the new directory, including null. The drawer locations are
     * rebuilt in both cases.
     */
    private fun setToExplorer(documentFile: NavFile?, bluetooth: Boolean) {
        Cat.d("Setting to explorer with bluetooth $bluetooth")
        if (!explorerOpened) {
            val fragmentManager = supportFragmentManager

            explorerFragment = ExplorerFragment()
            explorerFragment.setSelectedFiles(selectedFiles)
            explorerFragment.setDir(documentFile)
            explorerFragment.setBluetoothMode(bluetooth)
            // The snackbar shows only when the device has Wi-Fi hardware but Bluetooth was chosen.
            if (bluetooth && hasWiFi()) {
                val snackbar = Snackbar.make(mainLayout!!, getString(R.string.notify_bluetooth), Snackbar.LENGTH_LONG)
                snackbar.show()
            }

            (findViewById<ViewGroup>(R.id.content)).removeAllViews()

            val ft = fragmentManager.beginTransaction()
            ft.replace(R.id.content, explorerFragment)
            // commitAllowingStateLoss lets this run from async callbacks such as the capability
            // result after state is saved; the fragment change may then be lost if the activity is
            // restored.
            ft.commitAllowingStateLoss()

            Cat.d("Explorer opened")
            explorerOpened = true
        } else {
            if (bluetooth) {
                explorerFragment.bluetoothConnect()
                val snackbar = Snackbar.make(mainLayout!!, getString(R.string.notify_bluetooth), Snackbar.LENGTH_LONG)
                snackbar.show()
            } else {
                explorerFragment.connect()
            }
            explorerFragment.setDir(documentFile)
        }
        updateNavView()
    }

    /**
     * Rebuilds the first drawer group: internal storage, then one entry per SD path, using its ext
     * index as id. A leading "/storage/" is dropped from the label, so "/storage/1234-ABCD"
     * becomes "1234-ABCD". indexOf returns the first match, so duplicate paths share one id.
     */
    private fun updateNavView() {
        val view = findViewById<NavigationView>(R.id.nav_view)
        if (!this::ext.isInitialized)
            ext = NavFiles.getSdCardPaths()
        val locationsItem = view.menu.getItem(0)
        val locationsMenu = locationsItem.subMenu
        locationsMenu.clear()
        locationsMenu.add(R.id.locations, ID_INTERNAL_STORAGE, 0, resources.getString(R.string.internal_storage))
                .setIcon(R.drawable.ic_folder_white_24dp)
        if (ext.isNotEmpty()) {
            for (sdCardPath in ext) {
                var label = sdCardPath

                val sdCardId = ext.indexOf(sdCardPath)
                if (label.contains("/storage/")) {
                    label = label.replace("/storage/", "")
                }
                locationsMenu.add(R.id.locations, sdCardId, 0, label)
                        .setIcon(R.drawable.ic_sd_card_black_24dp)
            }
        }
        view.setNavigationItemSelectedListener(this)
    }

    private fun setToSettings() {
        val settings = Intent(this, SettingsActivity::class.java)
        startActivity(settings)
    }

    /**
     * Checks only that Wi-Fi hardware exists; whether a network is active is checked separately in
     * setToExplorer.
     */
    private fun hasWiFi(): Boolean {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI)
    }

    /**
     * SD card entries use small indexes from 0 as menu ids, so these fixed ids must stay outside
     * that range and differ from each other.
     */
    companion object {

        /**
         * Used for both the read and the write storage request, so onRequestPermissionsResult
         * handles them alike.
         */
        const val PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1
        const val ID_INTERNAL_STORAGE = 484964
        const val ID_COPY = 5747621
        const val ID_CUT = 89872154
        const val ID_DELETE = 8789451
        const val ID_ADD = 49878321
        const val ID_SELECT_ALL = 89634453
        const val ID_SELECT_INVERSE = 72156321
        const val ID_CLEAR_CLIPBOARD = 77852213
        const val ID_DESELECT_ALL = 75315497
        const val ID_SYNC_FOLDERS = 78956132
        const val ID_RENAME = 72354458
        const val ID_REMOVE_SYNC = 21465484
        private const val RQS_OPEN_DOCUMENT_TREE = 2
        /** Name of the capability the wear app declares.  */
        private const val CAPABILITY_WEAR_APP = "verify_remote_wear_app"
    }


}
