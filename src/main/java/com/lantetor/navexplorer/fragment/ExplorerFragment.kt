/*
 * Shows two file lists side by side: the phone's files through MobileFileAdapter, and the watch's
 * files through either a BluetoothFileAdapter or, over FTP, a WearFileAdapter. onCreateView builds
 * the views and starts one of two connect paths, chosen by bluetoothMode. On the FTP path,
 * sendAddressRequest asks FTPService for the watch's address and can also scan the local /24
 * subnet for FsService.PORT; each hit stores an address and calls connect. connectedReceiver then
 * waits for FTPService's connected broadcast and either swaps the status panel for the watch list
 * or shows the retry controls. The shared SelectedFiles is handed to every adapter, and
 * gotHostAddress stops late scan hits from reconnecting.
 */
package com.lantetor.navexplorer.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.util.AndroidRuntimeException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.google.android.gms.wearable.Wearable
import com.lantetor.navexplorer.R
import com.lantetor.navexplorer.activity.MainActivity
import com.lantetor.navexplorer.adapter.BluetoothFileAdapter
import com.lantetor.navexplorer.adapter.MobileFileAdapter
import com.lantetor.navexplorer.adapter.WearFileAdapter
import com.lantetor.navexplorer.model.SelectedFiles
import com.lantetor.navexplorer.service.FTPService
import com.lantetor.navexplorer.service.FsService
import com.lantetor.navexplorer.util.ContactHelper
import com.lantetor.navexplorer.util.SettingsUtil
import com.lantetor.navexplorer.util.TutorialHelper
import com.lantetor.navexplorerlibrary.App
import com.lantetor.navexplorerlibrary.NavFile
import com.lantetor.navexplorerlibrary.NetworkHelper

import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException

import net.vrallev.android.cat.Cat

import org.apache.commons.net.util.SubnetUtils

/**
 * Values set through setSelectedFiles, setBluetoothMode and setDir before onCreateView decide
 * which SelectedFiles is used, which connect path starts and which folder the phone list opens in.
 */
class ExplorerFragment : Fragment() {

    /**
     * Passed to both watch adapters as the row they fill with the current watch path.
     */
    private var wearDirectoryList: LinearLayout? = null
    private var mobileFileAdapter: MobileFileAdapter? = null
    private var wearFAB: FrameLayout? = null
    private var wearFileAdapter: WearFileAdapter? = null
    private var connectionStatus: TextView? = null
    private var statusLayout: LinearLayout? = null
    private var ftpProgressBar: ProgressBar? = null
    /**
     * The image that showWatchAnimation draws into; the waiting, success and failure animations
     * all replace each other here.
     */
    internal var wearSelectedIcon: ImageView? = null
    private var reConnectContainer: LinearLayout? = null
    private var selectedFiles: SelectedFiles? = null
    private var bluetoothFileAdapter: BluetoothFileAdapter? = null
    /**
     * Starting folder for the phone list; it is null until setDir is called, and it is only read
     * when the mobile adapter is built.
     */
    private var dir: NavFile? = null


    /**
     * If the resource cannot be created, the icon is given a null drawable and is cleared. With
     * loop set, the end callback restarts the same drawable each time, so it repeats until another
     * call puts a new drawable on the icon.
     */
    internal fun showWatchAnimation(resId: Int, loop: Boolean) {
        val avVectorDrawable = AnimatedVectorDrawableCompat.create(App.appContext, resId)
        wearSelectedIcon?.setImageDrawable(avVectorDrawable)

        if (avVectorDrawable != null) {

            avVectorDrawable.start()
            if (loop) {
                avVectorDrawable.registerAnimationCallback(object :
                    Animatable2Compat.AnimationCallback() {
                    override fun onAnimationEnd(drawable: Drawable) {
                        avVectorDrawable.start()
                    }
                })
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.explorer_fragment, container, false)
        // A SelectedFiles passed in through setSelectedFiles wins; otherwise the host activity's
        // is used. From here on it must be non-null, because the next calls dereference it with
        // !!.
        if (selectedFiles == null) {
            selectedFiles = (activity as MainActivity?)?.selectedFiles
        }
        val mobileRecyclerView = view.findViewById<RecyclerView>(R.id.mobile_file_view)
        val currentDirectory = view.findViewById<LinearLayout>(R.id.mobile_current_folder)
        val selectedIcon = view.findViewById<LinearLayout>(R.id.mobile_header)
        val currentDirectoryScroll = view.findViewById<HorizontalScrollView>(R.id.mobile_directory_scroll)

        val mobileFAB = view.findViewById<FrameLayout>(R.id.mobile_fab)
        selectedFiles!!.setMobileFAB(mobileFAB)
        selectedFiles!!.setMobileSelectedIcon(selectedIcon)

        wearRecyclerView = view.findViewById(R.id.wear_file_view)
        wearDirectoryList = view.findViewById(R.id.current_folder)
        wearFAB = view.findViewById(R.id.quick_action_fab)
        selectedFiles!!.setWearFAB(wearFAB)
        connectionStatus = view.findViewById(R.id.connection_status)
        statusLayout = view.findViewById(R.id.status_layout)
        ftpProgressBar = view.findViewById(R.id.ftp_progress)
        reConnectContainer = view.findViewById(R.id.re_connect_container)
        val tryAgain = view.findViewById<Button>(R.id.try_again)
        wearSelectedIcon = view.findViewById(R.id.selected_icon)
        val contactSupport = view.findViewById<Button>(R.id.contact_support)
        val connectManually = view.findViewById<Button>(R.id.connect_manually)


        // This waiting loop runs until connectedReceiver swaps in the success or failure
        // animation.
        showWatchAnimation(R.drawable.watch_sync_wait_loop_avd, true)

        contactSupport.setOnClickListener {
            ContactHelper.startEmail(requireContext())
        }

        // A retry repeats the same path the first attempt took, so a fragment in Bluetooth mode
        // never falls back to the address request.
        tryAgain.setOnClickListener {
            when {
                bluetoothMode -> bluetoothConnect()
                else -> sendAddressRequest()
            }


        }

        // Let the user enter the server address and connect to it
        connectManually.setOnClickListener {
            val addressInput = EditText(requireContext())
            AlertDialog.Builder(requireContext())
                .setView(addressInput)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    SettingsUtil.setServerAddress(App.appContext, addressInput.text.toString())
                    // connect reads back the address that was just stored, and it clears it again
                    // once the request is sent.
                    connect()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        when {
            // The first connection attempt happens each time the view is created, so recreating
            // the view sends a new request.
            bluetoothMode -> bluetoothConnect()
            else -> sendAddressRequest()
        }

        // Keep the end of the current path in view
        currentDirectoryScroll.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            currentDirectoryScroll.fullScroll(View.FOCUS_RIGHT)
        }
        // Without an activity or a SelectedFiles, the view is returned with an empty phone list
        // and no tutorial.
        val activity = failSafeGetActivity()
        val currentSelectedFiles = selectedFiles
        if (activity == null || currentSelectedFiles == null) {
            return view
        }
        // dir may still be null here; a later setDir pushes the folder into this adapter and
        // reloads it.
        mobileFileAdapter = MobileFileAdapter(
            activity,
            currentDirectory,
            currentSelectedFiles,
            dir
        )
        mobileRecyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        mobileRecyclerView.adapter = mobileFileAdapter
        currentSelectedFiles.setMobileFileAdapter(mobileFileAdapter)

        TutorialHelper(activity as MainActivity?)
            .show(mobileFAB)

        return view
    }

    /**
     * Nothing happens when no address is stored. Without an active network, it opens Wi-Fi
     * settings and waits. The stored address is kept in that case, so the network callback's
     * second call to connect can still use it.
     */
    fun connect() {
        val host = SettingsUtil.getServerAddress(App.appContext)
        if (host == null) {
            return
        }
        if (NetworkHelper.hasActiveNetwork()) {
            Cat.d("Connecting to $host")
            val activity = failSafeGetActivity()

            if (activity != null) {
                activity.runOnUiThread {
                    connectionStatus?.setText(R.string.getting_files)
                }
                val serviceIntent = Intent(activity, FTPService::class.java)
                serviceIntent.action = FTPService.ACTION_CONNECT
                serviceIntent.putExtra(FTPService.EXTRA_HOST, host)
                // The receiver is registered before the service starts, so a broadcast sent
                // quickly by the service is not lost.
                registerConnectedReceiver()
                try {
                    activity.startService(serviceIntent)
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }

                Cat.d("Sent connect request")
                // After this, further calls to connect do nothing until a manual entry or a scan
                // hit stores a new address.
                SettingsUtil.setServerAddress(App.appContext, null)

            }
        } else {
            val connectionManager =
                App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            askForWifi(connectionManager)
        }


    }

    /**
     * The watch list is hidden and the status panel shown before the watch is messaged.
     */
    fun bluetoothConnect() {
        wearRecyclerView?.visibility = View.GONE
        val activity = failSafeGetActivity()
        activity?.runOnUiThread {
            connectionStatus?.setText(R.string.ask_bluetooth)
            statusLayout?.visibility = View.VISIBLE
            reConnectContainer?.visibility = View.GONE
        }
        connectionStatus?.setText(R.string.ask_bluetooth)
        // The worker thread tells the watch, which opens its files page, and posts initBluetooth
        // back to the UI thread.
        val thread = object : Thread() {
            override fun run() {
                Wearable.getNodeClient(App.appContext).connectedNodes.addOnSuccessListener { nodes ->
                    nodes.forEach { Wearable.getMessageClient(App.appContext).sendMessage(it.id, App.appContext.getString(R.string.NAL_bluetooth_path), null) }
                }
                // This is posted right after the send is queued, not from the success listener, so
                // the Bluetooth list is set up even when no node is connected or the send fails.
                failSafeGetActivity()?.runOnUiThread { initBluetooth() }
            }
        }
        thread.start()
    }

    /**
     * Builds the Bluetooth list and replaces the status panel with it. wear_header is looked up in
     * the activity's whole view tree rather than in this fragment's view.
     */
    internal fun initBluetooth() {
        Cat.d("Got confirmation the bluetooth is enabled")
        val activity = failSafeGetActivity()

        bluetoothFileAdapter = BluetoothFileAdapter(
            activity,
            selectedFiles,
            wearDirectoryList,
            ftpProgressBar
        )
        wearRecyclerView?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        wearRecyclerView?.adapter = bluetoothFileAdapter
        wearRecyclerView?.visibility = View.VISIBLE
        selectedFiles?.setBluetoothFileAdapter(bluetoothFileAdapter)
        statusLayout?.visibility = View.GONE
        wearFAB?.visibility = View.VISIBLE

        val actualActivity = failSafeGetActivity()
        if (actualActivity != null && selectedFiles != null) {
            selectedFiles!!.setWearSelectedIcon(actualActivity.findViewById<LinearLayout>(R.id.wear_header))
        }
    }

    /**
     * Guards register and unregister so each happens once per pairing; unregistering a receiver
     * that is not registered throws IllegalArgumentException.
     */
    private var connectedListenerRegistered: Boolean = false
    /**
     * Works one time only: it unregisters on the first broadcast, so every connect and address
     * request registers it again.
     */
    private val connectedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Cat.d("Got connected")
            unregisterConnectedReceiver()
            // A broadcast without EXTRA_SUCCESS counts as a failure.
            if (intent.getBooleanExtra(FTPService.EXTRA_SUCCESS, false)) {
                val activity = failSafeGetActivity()

                wearFileAdapter = WearFileAdapter(
                    activity,
                    selectedFiles,
                    wearDirectoryList,
                    ftpProgressBar
                )
                wearRecyclerView?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                if (wearRecyclerView != null) {
                    wearRecyclerView!!.adapter = wearFileAdapter
                    wearRecyclerView!!.visibility = View.VISIBLE
                }

                selectedFiles?.setWearFileAdapter(wearFileAdapter)
                statusLayout?.visibility = View.GONE
                wearFAB?.visibility = View.VISIBLE

                val wearHeader = getActivity()?.findViewById<LinearLayout>(R.id.wear_header)
                if (wearHeader != null && selectedFiles != null) {
                    selectedFiles!!.setWearSelectedIcon(wearHeader)
                }
                // From here on, scan hits that are still pending skip connect.
                gotHostAddress = true
                showWatchAnimation(R.drawable.watch_sync_success_avd, false)

            } else {
                showFailed()
                showWatchAnimation(R.drawable.watch_sync_failure_avd, false)
            }
        }
    }

    private fun registerConnectedReceiver() {
        if (!connectedListenerRegistered) {
            connectedListenerRegistered = true
            val filter = IntentFilter(FTPService.BROADCAST_CONNECTED)
            App.appContext.registerReceiver(connectedReceiver, filter)
        }
    }

    fun unregisterConnectedReceiver() {
        if (connectedListenerRegistered) {
            connectedListenerRegistered = false
            App.appContext.unregisterReceiver(connectedReceiver)
        }
    }

    /**
     * Read only in onCreateView and by the retry button, so changing it after the view exists only
     * affects retries.
     */
    private var bluetoothMode: Boolean = false
    private var gotHostAddress: Boolean = false
    private var wearRecyclerView: RecyclerView? = null

    fun setSelectedFiles(selectedFiles: SelectedFiles?) {
        this.selectedFiles = selectedFiles
    }

    /**
     * Before the view exists, the folder is only stored for onCreateView; afterwards the live
     * adapter switches folders and reloads its files.
     */
    fun setDir(dir: NavFile?) {
        this.dir = dir

        if (mobileFileAdapter != null) {
            mobileFileAdapter?.setDir(dir)
            mobileFileAdapter?.updateFiles()
        }
    }

    /**
     * The service's answer comes back through connectedReceiver, which is registered on the worker
     * thread just before the service is started.
     */
    fun sendAddressRequest() {
        wearRecyclerView?.visibility = View.GONE
        val activity = failSafeGetActivity()

        activity?.runOnUiThread {
            connectionStatus?.setText(R.string.sending_request)
            statusLayout?.visibility = View.VISIBLE
            reConnectContainer?.visibility = View.GONE
        }
        connectionStatus?.setText(R.string.sending_request)
        val thread = object : Thread() {
            override fun run() {
                val serverIntent = Intent(activity, FTPService::class.java)
                serverIntent.action = FTPService.ACTION_REQUEST
                registerConnectedReceiver()
                try {
                    activity?.startService(serverIntent)
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }

                Cat.d("Sent address request")
            }
        }
        thread.start()

        // An attached activity or context is needed here, because the !! throws when both are
        // null. The scan runs alongside the service request, and whichever leads to a connected
        // broadcast first sets gotHostAddress.
        if (SettingsUtil.getAutoScan(failSafeGetActivity()!!)) {
            scanAllHosts()
        }
    }

    /**
     * Falls back to the fragment's context cast to Activity, and returns null when neither is
     * there.
     */
    internal fun failSafeGetActivity(): Activity? {
        // ensure we don't crash if getActivity() is null
        return getActivity() ?: context as Activity?
    }

    /**
     * Hides the progress bar and shows the retry, support and manual-connect buttons. The !! calls
     * mean it only works after onCreateView has set these views.
     */
    internal fun showFailed() {
        connectionStatus!!.setText(R.string.failed_to_connect_to_wear)
        ftpProgressBar!!.visibility = View.GONE
        reConnectContainer!!.visibility = View.VISIBLE
    }

    fun setBluetoothMode(bluetoothMode: Boolean) {
        this.bluetoothMode = bluetoothMode
    }

    /**
     * Releases every receiver this fragment or its adapters may hold. selectedFiles must be
     * non-null here because of the !!.
     */
    override fun onDestroy() {
        super.onDestroy()
        selectedFiles!!.unregisterProgressReceiver()
        unregisterConnectedReceiver()
        wearFileAdapter?.unregisterFilesReceiver()
        bluetoothFileAdapter?.unregisterFilesReceiver()
    }

    /**
     * Opens the Wi-Fi settings screen for the user and, at the same time, asks the system for an
     * unmetered Wi-Fi network with internet. When one becomes available, the pending timeout
     * message is removed, the callback unregistered and connect retried.
     */
    private fun askForWifi(mConnectivityManager: ConnectivityManager) {
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                // We received a network connection. Remove the timer and this request.
                mHandler.removeMessages(MESSAGE_CONNECTIVITY_TIMEOUT)
                mConnectivityManager.unregisterNetworkCallback(this)


                connect()
            }
        }
        try {
            // Started from the application's context, so it opens in a task of its own.
            App.appContext.startActivity(
                Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: AndroidRuntimeException) {
            e.printStackTrace()
        }

        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        // If the request throws, no callback will ever arrive, but the timeout message below is
        // still posted.
        try {
            mConnectivityManager.requestNetwork(req, networkCallback)
        } catch (e: Exception) {
            e.printStackTrace()
        }


        // The message arrives 10 000 ms later unless onAvailable removed it first.
        mHandler.sendMessageDelayed(
            mHandler.obtainMessage(MESSAGE_CONNECTIVITY_TIMEOUT),
            NETWORK_CONNECTIVITY_TIMEOUT_MS
        )
    }

    /**
     * Runs on the shared thread pool, so the scan does not wait behind other AsyncTasks on the
     * serial executor; if the pool rejects the task, no scan happens.
     */
    private fun scanAllHosts() {
        try {
            GetIPTask()
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this)
        } catch (e: RejectedExecutionException) {
            e.printStackTrace()
        }
    }

    /**
     * The task is run with the fragment as its only parameter; it always returns null and reports
     * hits through the fragment instead.
     */
    class GetIPTask : AsyncTask<ExplorerFragment, Void, String>() {
        override fun doInBackground(vararg params: ExplorerFragment): String? {
            val address = getLocalIPAddress()
            if (address != null) {
                var subnetBase = address.toString()
                if (subnetBase.contains(".")) {
                    subnetBase =
                        subnetBase.substring(1, subnetBase.lastIndexOf(".") + 1) + "0"
                }
                Cat.d("Subnet is $subnetBase")
                // With the default settings, getAllAddresses of a /24 leaves out the network and
                // broadcast addresses, giving 254 hosts to probe.
                val subnet = SubnetUtils("$subnetBase/24")

                val allAddresses = subnet.info.allAddresses


                // With 20 threads and a 200 ms connect timeout, 254 probes that all time out take
                // about 13 rounds, so roughly 2.6 s.
                val es = Executors.newFixedThreadPool(20)
                val futures = ArrayList<Future<String?>>()
                for (hostAddress in allAddresses) {
                    val future = portIsOpen(es, hostAddress, FsService.PORT, 200)
                    futures.add(future)
                }

                // Queued probes still run after shutdown; only new submissions are refused.
                es.shutdown()

                // Results are read in address order, and get blocks on each probe in turn, so a
                // host low in the range is handled before later probes finish.
                for (f in futures) {
                    try {
                        val fragment = params[0]
                        if (f.get() != null) {
                            try {
                                (fragment.context as Activity?)?.runOnUiThread {
                                    if (!fragment.gotHostAddress) {
                                        // Calling get again on a completed future returns the same
                                        // address without blocking.
                                        SettingsUtil.setServerAddress(App.appContext, f.get())
                                        fragment.connect()
                                    }
                                }
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            }

                        }
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    } catch (e: ExecutionException) {
                        e.printStackTrace()
                    }

                }

            }
            return null
        }

        companion object {
            /**
             * Only IPv4 addresses on interfaces named eth* or wlan* count, and loopback and
             * link-local addresses are excluded. When several match, the last one enumerated wins.
             * An exception part way through returns whatever was found before it, or null.
             */
            fun getLocalIPAddress(): InetAddress? {
                var bestAddress: InetAddress? = null
                try {
                    val networkInterfaces = NetworkInterface.getNetworkInterfaces()
                    for (intf in Collections.list(networkInterfaces)) {
                        if (intf.name.matches("^(eth|wlan).*".toRegex())) {
                            for (addr in Collections.list(intf.getInetAddresses())) {
                                if (addr is Inet4Address && !addr.isLoopbackAddress && !addr.isLinkLocalAddress) {
                                    if (bestAddress != null) {
                                        Cat.w("Found more than one valid address local ip address, why???")
                                    }
                                    bestAddress = addr
                                }
                            }
                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

                return bestAddress
            }
        }
    }

    /**
     * Receives the delayed message askForWifi posts; MESSAGE_CONNECTIVITY_TIMEOUT is the only
     * value it switches on.
     */
    private class TimeoutHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            when (msg.what) {
                MESSAGE_CONNECTIVITY_TIMEOUT -> {
                }
            }
        }
    }

    companion object {
        /**
         * It lives in the companion, so one handler is shared by all fragment instances, and
         * removeMessages in one instance also removes another's pending timeout.
         */
        private var mHandler = TimeoutHandler()

        /**
         * Delay in milliseconds before the Wi-Fi timeout message is delivered.
         */
        const val NETWORK_CONNECTIVITY_TIMEOUT_MS = 10 * 1000L
        const val MESSAGE_CONNECTIVITY_TIMEOUT = 1

        // Resolves to the ip when the port accepts a connection within the timeout, otherwise to null
        fun portIsOpen(
            es: ExecutorService,
            ip: String,
            port: Int,
            timeout: Int
        ): Future<String?> {
            // use closes the socket once the connect returns. Any exception, whether refused,
            // timed out or unreachable, maps to null, and the timeout is in milliseconds.
            return es.submit(Callable<String?> {
                try {
                    Socket().use { socket ->
                        socket.connect(InetSocketAddress(ip, port), timeout)
                    }
                    ip
                } catch (ex: Exception) {
                    null
                }
            })
        }
    }
}
