/*
 * Drives a Wear OS tile that shows a storage chart and a button to start or stop an FTP server.
 * The remote views are built once, then edited in place by every path. Each edit is pushed with
 * sendData using the id from the last focus. While the tile has focus, a receiver handles two
 * kinds of broadcast. Button taps arrive as start/stop broadcasts carrying actionToken and go to
 * startServer or the server's stop action. Server state broadcasts go to updateRunningState, which
 * rewrites the status text and, while the server runs, sends its address to connected nodes. A
 * Wi-Fi network request with a timeout handler covers the case where Wi-Fi is not connected.
 */
package com.lantetor.navexplorer.provider

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.Toast

import com.google.android.clockwork.tiles.TileData
import com.google.android.clockwork.tiles.TileProviderService
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Wearable
import com.lantetor.navexplorer.R
import com.lantetor.navexplorer.service.FsService
import com.lantetor.navexplorer.tasks.StatsTask
import com.lantetor.navexplorer.util.DimenHelper
import com.lantetor.navexplorerlibrary.App

import java.util.UUID
import java.util.concurrent.ExecutionException

import net.vrallev.android.cat.Cat

class StorageProviderService : TileProviderService() {

    /**
     * Bound to the looper of the thread that constructs the service; its only use is clearing
     * callbacks in updateRunningState.
     */
    private val mHandler = Handler()
    /**
     * Created by initRemoteViews. In onTileFocus the receiver is registered only after
     * initRemoteViews runs, so the receiver paths that edit these views find them initialized.
     */
    private lateinit var remoteViews: RemoteViews
    /**
     * Tile id from the last onTileFocus, used by every sendData outside onTileFocus and
     * onTileUpdate; it stays 0 until the first focus.
     */
    private var id: Int = 0
    /** The last Wi-Fi request made; a new one replaces it. */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Random per service instance and put into both PendingIntents, so a start or stop broadcast
     * without this exact extra value is ignored.
     */
    private val actionToken = UUID.randomUUID().toString()

    /**
     * Start and stop taps always return early. Only the three FTPSERVER_* state broadcasts fall
     * through to updateRunningState.
     */
    private val startServerBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.getAction()
            if (context != null) {
                when (action) {
                    START_SERVER_ACTION -> {
                        // A missing extra yields null, which never equals the token, so the
                        // broadcast is dropped.
                        if (intent.getStringExtra(EXTRA_ACTION_TOKEN) != actionToken) {
                            return
                        }
                        startServer()
                        return
                    }
                    STOP_SERVER_ACTION -> {
                        if (intent.getStringExtra(EXTRA_ACTION_TOKEN) != actionToken) {
                            return
                        }
                        // The stop button asks a running server to stop. If no server is seen
                        // running, the tap is treated as a start.
                        if (FsService.isRunning()) {
                            sendImplicitBroadcast(context,
                                    Intent("com.lantetor.navmusic.ACTION_STOP_FTPSERVER"))
                            return
                        } else {
                            // attempt to start as we could not see a process
                            startServer()
                            return
                        }
                    }
                }
                // Reached for the server started, stopped and failed-to-start broadcasts, which
                // refresh the status shown on the tile.
                updateRunningState()
            }
        }
    }



    /**
     * Records the id before anything sends data, builds the views if needed, listens for taps and
     * server state, then pushes the current views.
     */
    override fun onTileFocus(tileId: Int) {
        Cat.d("Tile focus called with id $tileId")

        id = tileId

        super.onTileFocus(id)

        initRemoteViews()
        // Registered on each focus and unregistered in onTileBlur. The two must stay paired,
        // because unregistering a receiver that is not registered throws IllegalArgumentException.
        this.registerReceiver(startServerBroadcastReceiver, IntentFilter().apply {
            addAction(START_SERVER_ACTION)
            addAction(STOP_SERVER_ACTION)
            addAction("com.lantetor.navmusic.FTPSERVER_STARTED")
            addAction("com.lantetor.navmusic.FTPSERVER_STOPPED")
            addAction("com.lantetor.navmusic.FTPSERVER_FAILEDTOSTART")
        })

        sendData(tileId, TileData.Builder()
                .setRemoteViews(remoteViews)
                .build())
    }

    override fun onTileBlur(tileId: Int) {
        Cat.d("Tile blur called with id $tileId")

        super.onTileBlur(tileId)

        unregisterReceiver(startServerBroadcastReceiver)
    }


    /**
     * Does not change id, so sends made later by other paths still use the id from the last focus.
     */
    override fun onTileUpdate(tileId: Int) {
        Cat.d("Tile update called with id $tileId")

            initRemoteViews()

            //
            // Creates a data object, which is sent as a remote view with a callback to show the data
            //
            sendData(tileId, TileData.Builder()
                    .setRemoteViews(remoteViews)
                    .build())
    }

    /**
     * Only the first call builds the views; later calls do nothing. The first build sends them
     * with loading set, and the chart arrives later through updateGraph.
     */
    private fun initRemoteViews() {
        if(!this::remoteViews.isInitialized) {
            Cat.d("Sending remote views")
            remoteViews = RemoteViews(packageName, R.layout.tile)
            // Starts the chart load asynchronously. Its listener later edits this same RemoteViews
            // object and sends it again.
            updateGraph()
            remoteViews.setTextViewText(R.id.status_text, "FTP Server")
            remoteViews.setOnClickPendingIntent(R.id.wifi_button, getStartServerPendingIntent())

            //
            // Creates a data object, which is sent as a remote view with a callback to show the data
            //
            Cat.d("Sending tile update")
            sendData(id, TileData.Builder()
                    .setRemoteViews(remoteViews)
                    .setLoading(true)
                    .build())
        }
    }

    /**
     * Loads the storage chart view on the thread pool. The view is drawn into a square bitmap
     * whose side is the value returned by DimenHelper.GetScreenSize. Only the bottom half of that
     * bitmap is copied onto the tile's image view.
     */
    private fun updateGraph() {
        StatsTask.Companion.Load(object : StatsTask.Companion.StorageLoadedListener {
            override fun onLoaded(storageChartView: View) {
                if (storageChartView != null) {
                    val parentSize = DimenHelper.GetScreenSize(storageChartView.getContext())

                    //show offscreen
                    val chartBitmap = Bitmap.createBitmap(parentSize, parentSize, Bitmap.Config.ARGB_8888)
                    // The view is given half the square's height as its layout size before being
                    // drawn into the full square bitmap.
                    storageChartView.setLayoutParams(FrameLayout.LayoutParams(parentSize, (parentSize.toFloat() / 2).toInt()))
                    storageChartView.draw(Canvas(chartBitmap))

                    //
                    // Clip the bottom half of the image
                    //
                    val clippedBitmap = Bitmap.createBitmap(parentSize, parentSize / 2, Bitmap.Config.ARGB_8888)
                    val canvasBitmap = Canvas(clippedBitmap)
                    // Shifting up by half the side selects the bottom half. For example, with a
                    // side of 400 the clipped bitmap is 400x200, and source rows 200 to 399 land
                    // on rows 0 to 199.
                    canvasBitmap.translate(0f, (-(parentSize / 2)).toFloat())
                    canvasBitmap.drawBitmap(chartBitmap, 0f, 0f, null)

                    //
                    // Sets the final bitmap
                    //
                    remoteViews.setViewVisibility(R.id.progress, View.GONE)
                    remoteViews.setImageViewBitmap(R.id.chart_image, clippedBitmap)

                    // Sends a data object containing the remote view to be displayed on the tile
                    Handler(Looper.getMainLooper()).post {
                        sendData(id, TileData.Builder()
                                .setRemoteViews(remoteViews)
                                .build())
                    }
                    Cat.d("Finished loading data, sending tile update")
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }


    /**
     * Only runs on devices with the Wi-Fi feature. It first shows the current state. It then
     * either broadcasts a start request right away, when Wi-Fi is enabled and associated, or
     * requests a Wi-Fi network first. The button switches to stop before the server confirms, and
     * the tile is shown as loading.
     */
    private fun startServer() {
        if (hasWiFi()) {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            updateRunningState()

            // show this to the user
            remoteViews.setTextViewText(R.id.status_text, App.getAppContext().getString(R.string.running_summary_stopped))

            val wifimanager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (wifimanager.isWifiEnabled) {
                val info = wifimanager.connectionInfo
                // A networkId of -1 means Wi-Fi is on but not associated with a configured
                // network, so a network is requested instead.
                if (info.networkId != -1) {
                    sendImplicitBroadcast(this, Intent("com.lantetor.navmusic.ACTION_START_FTPSERVER"))
                } else {
                    askForWifi(connectivityManager)
                }
            } else {
                askForWifi(connectivityManager)
            }
            // change the style of the button
            remoteViews.setImageViewResource(R.id.wifi_button, R.drawable.ic_clear_white_24dp)
            remoteViews.setOnClickPendingIntent(R.id.wifi_button, getStopServerPendingIntent())

            //
            // Creates a data object, which is sent as a remote view with a callback to show the data
            //
            sendData(id, TileData.Builder()
                    .setRemoteViews(remoteViews)
                    .setLoading(true)
                    .build())
        } else {
            showToast("No WiFi. Connect over Bluetooth with the mobile app.")
        }
    }

    /**
     * Checks that the hardware supports Wi-Fi, not that Wi-Fi is currently on.
     */
    private fun hasWiFi(): Boolean {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI)
    }

    /**
     * Each call creates a new TimeoutHandler. If no Wi-Fi network is bound within the timeout,
     * that handler opens the Wi-Fi settings screen.
     */
    private fun askForWifi(connectivityManager: ConnectivityManager) {
        val handler = TimeoutHandler(this)

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The start broadcast is sent and the timeout cancelled only after the whole
                // process is bound to the Wi-Fi network. If the bind fails, the user gets a toast
                // and the timeout still fires.
                if (connectivityManager.bindProcessToNetwork(network)) {
                    handler.removeMessages(MESSAGE_CONNECTIVITY_TIMEOUT)
                    connectivityManager.bindProcessToNetwork(network)
                    sendImplicitBroadcast(this@StorageProviderService,
                            Intent("com.lantetor.navmusic.ACTION_START_FTPSERVER"))
                } else {
                    Toast.makeText(App.getAppContext(), R.string.no_wifi, Toast.LENGTH_LONG).show()
                }
            }
        }

        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
        try {
            // Unregisters the previous request first, so at most one Wi-Fi request stays
            // registered through this field.
            networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
            networkCallback = callback
            connectivityManager.requestNetwork(request, callback)
        } catch (e: SecurityException) {
            e.printStackTrace()
        }

        // Fires after NETWORK_CONNECTIVITY_TIMEOUT_MS, which is 5000 ms.
        handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_CONNECTIVITY_TIMEOUT),
                NETWORK_CONNECTIVITY_TIMEOUT_MS)
    }


    /**
     * Request code 0 in both builders. The start and stop intents differ in action, so they are
     * separate PendingIntents. FLAG_UPDATE_CURRENT refreshes the token extra. setPackage limits
     * delivery to this app.
     */
    private fun getStartServerPendingIntent (): PendingIntent {
        return PendingIntent.getBroadcast(this,
                0, Intent(START_SERVER_ACTION).setPackage(packageName)
                        .putExtra(EXTRA_ACTION_TOKEN, actionToken),
                PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun getStopServerPendingIntent (): PendingIntent {
        return PendingIntent.getBroadcast(this,
                0, Intent(STOP_SERVER_ACTION).setPackage(packageName)
                        .putExtra(EXTRA_ACTION_TOKEN, actionToken),
                PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Sends the implicit intent explicitly to every receiver that resolves it.
     */
    private fun sendImplicitBroadcast(ctx: Context, implicitIntent: Intent) {
        val pm = ctx.getPackageManager()
        // Sends nothing when no receiver matches. Each match gets its own copy of the intent, with
        // the component set to that receiver's package and class.
        val queryIntentServices = pm.queryBroadcastReceivers(implicitIntent, 0)
            for (resolveInfo in queryIntentServices) {
                val explicitIntent = Intent(implicitIntent)
                val component = ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                        resolveInfo.activityInfo.name)
                explicitIntent.setComponent(component)
                ctx.sendBroadcast(explicitIntent)
            }
    }


    /**
     * Updates the external facing parts of the UI to reflect a running or stopped server.
     */
    private fun updateRunningState() {
        mHandler.removeCallbacks(null)
        // When the server runs but has no local address, the failure text is set and the method
        // returns without sending, so the tile keeps its last pushed state.
        if (FsService.isRunning()) {
            val ip = FsService.getLocalInetAddress()
            if (ip == null) {
                Cat.v("Unable to retrieve wifi ip address")
                remoteViews.setTextViewText(R.id.status_text, App.getAppContext().getString(R.string.running_summary_failed_to_get_ip_address))
                return
            } else {
                val intro = resources.getString(R.string.running_summary_started,
                        "ftp://" + ip.hostAddress + ":" + FsService.PORT + "/")
                remoteViews.setTextViewText(R.id.status_text, intro)
                // notify wearable if present
                sendHostAddress(ip.hostAddress)
            }
        } else {
            // The stopped state restores the start button and reloads the chart.
            remoteViews.setTextViewText(R.id.status_text, "FTP Server")
            remoteViews.setImageViewResource(R.id.wifi_button, R.drawable.ic_network_wifi_white_24dp)
            remoteViews.setOnClickPendingIntent(R.id.wifi_button, getStartServerPendingIntent())
            updateGraph()
        }
        // Loading only while the chart is reloaded; a running server's status is shown as it is.
        sendData(id, TileData.Builder()
                .setRemoteViews(remoteViews)
                .setLoading(!FsService.isRunning())
                .build())
    }

    /**
     * Uses its own thread because Tasks.await blocks, and calling it on the main thread throws
     * IllegalStateException. The host address bytes go to every connected node, on the path taken
     * from the NAL_hostname_path string resource.
     */
    private fun sendHostAddress(hostAddress: String) {
        object : Thread() {
            override fun run() {
                    val messageClient = Wearable.getMessageClient(App.getAppContext())
                    val nodeClient = Wearable.getNodeClient(App.getAppContext())
                    val nodeListTask = nodeClient.getConnectedNodes()
                    try {
                        // ExecutionException means the node query failed, and no messages are
                        // sent. Listeners added without an executor run on the main thread, which
                        // is where the failure toast is shown.
                        val nodes = Tasks.await(nodeListTask)
                        for (node in nodes) {
                            messageClient.sendMessage(node.id,
                                    App.getAppContext().getString(R.string.NAL_hostname_path),
                                    hostAddress.toByteArray())
                                    .addOnCompleteListener(OnCompleteListener<Int> { data -> Cat.d("Successfully sent message") })
                                    .addOnSuccessListener { data ->
                                    }
                                    .addOnFailureListener { exception ->
                                        Cat.e(exception.message)
                                        try {
                                            showToast(App.getAppContext().getString(R.string.failed_mobile_connection))
                                        } catch (exc: WindowManager.BadTokenException) {
                                            exc.printStackTrace()
                                        } catch (exc: NullPointerException) {
                                            exc.printStackTrace()
                                        }
                                    }
                        }
                    } catch (exception: ExecutionException) {
                        exception.printStackTrace()
                    } catch (exception: InterruptedException) {
                        exception.printStackTrace()
                    }
            }
        }.start()
    }

    // simple toast message
    internal fun showToast(message: String) {
        // Uses the application context, so the toast does not depend on the tile's window.
        try {
            Toast.makeText(App.getAppContext(), message, Toast.LENGTH_LONG).show()
        } catch (exc: WindowManager.BadTokenException) {
            exc.printStackTrace()
        }

    }

    /**
     * Built in askForWifi, so it runs on the looper of the thread that calls askForWifi. It only
     * handles the connectivity timeout message.
     */
    private class TimeoutHandler internal constructor(private val service: StorageProviderService) : Handler() {

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MESSAGE_CONNECTIVITY_TIMEOUT -> {
                    try {
                        val intent = Intent("com.google.android.clockwork.settings.connectivity.wifi.ADD_NETWORK_SETTINGS")
                        // NEW_TASK is required to start an activity from a Service context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        service.startActivity(intent)
                    } catch (exc: NullPointerException) {
                        try {
                            Toast.makeText(App.getAppContext(), R.string.no_wifi, Toast.LENGTH_LONG).show()
                        } catch (toastException: NullPointerException) {
                            toastException.printStackTrace()
                        }

                    } catch (exc: ActivityNotFoundException) {
                        try {
                            Toast.makeText(App.getAppContext(), R.string.no_wifi, Toast.LENGTH_LONG).show()
                        } catch (toastException: NullPointerException) {
                            toastException.printStackTrace()
                        }

                    }

                }
            }
        }
    }


    companion object {
        const val START_SERVER_ACTION = "start_server_action"
        const val STOP_SERVER_ACTION = "stop_server_action"
        /**
         * Private, so only this class builds or checks the token extra.
         */
        private const val EXTRA_ACTION_TOKEN = "action_token"

        const val MESSAGE_CONNECTIVITY_TIMEOUT = 1
        /**
         * 5000 ms to wait for the requested Wi-Fi network before the settings screen opens.
         */
        const val NETWORK_CONNECTIVITY_TIMEOUT_MS = (5 * 1000).toLong()
    }
}
