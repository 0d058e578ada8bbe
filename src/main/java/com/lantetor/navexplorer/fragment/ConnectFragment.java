/*
 * Wear page that gets the FTP server started over Wi-Fi and reports where to reach it. On create,
 * a device with Wi-Fi that is already joined to a network sends the start broadcast straight away.
 * Otherwise askForWifi requests a Wi-Fi network and queues a timeout on mHandler that opens the
 * watch's add-network settings after five seconds unless a network arrives first. Start and stop
 * go out as broadcasts to each receiver found for them. While the page is resumed, the server's
 * started, stopped or failed broadcasts clear any pending timeout and redraw the status; a running
 * server's address is shown and sent to each connected node.
 */
package com.lantetor.navexplorer.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.lantetor.navexplorer.R;
import com.lantetor.navexplorer.activity.MainActivityWear;
import com.lantetor.navexplorer.service.FsService;
import com.lantetor.navexplorerlibrary.App;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.vrallev.android.cat.Cat;

public class ConnectFragment extends Fragment {

    /**
     * The what code of the delayed message that askForWifi queues; TimeoutHandler acts only on
     * this code and onAvailable removes messages by it.
     */
    private static final int MESSAGE_CONNECTIVITY_TIMEOUT = 1;
    ProgressBar spinner;
    private TextView status;
    /**
     * Starts as a plain Handler so the receiver's removeCallbacksAndMessages has an object to call
     * before askForWifi replaces it with a TimeoutHandler.
     */
    private Handler mHandler = new Handler();
    /** The Wi-Fi request askForWifi made, released when the page goes unless the server uses it. */
    private ConnectivityManager connectivityManager;
    /**
     * Stays null until askForWifi runs, and onDestroy skips the unregister call while it is null.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    private View view;
    private ConnectFragment connectFragment;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        Cat.d("Connect opened");

        view = inflater.inflate(R.layout.fragment_connect, container, false);
        connectFragment = this;

        status = view.findViewById(R.id.status);
        spinner = view.findViewById(R.id.spinner);
        FrameLayout cancelButton = view.findViewById(R.id.cancel_button);
        ImageButton cancelImageButton = view.findViewById(R.id.cancel_button_image);

        // Devices without the Wi-Fi feature skip the server and go to the file list. The same
        // check guards registration in onResume and unregistration in onPause, so the two calls
        // pair up.
        if(hasWiFi()) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Drawn before any network work, so a server that is already running shows its address
            // at once.
            updateRunningState();
            if (mConnectivityManager != null) {
                WifiManager wifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifi.isWifiEnabled()) {
                    // A network id of -1 means the radio is on but not joined to a network, so
                    // that case asks for Wi-Fi just like a disabled radio.
                    boolean connected = wifi.getConnectionInfo().getNetworkId() != -1;
                    if (connected) {
                        startServer();
                    } else {
                        askForWifi(mConnectivityManager);
                    }
                } else {
                    askForWifi(mConnectivityManager);
                }
            }

            // Both cancel targets stop the server and leave for the file list.
            cancelButton.setOnClickListener(view -> {
                Cat.d("Clicked cancel button");
                stopServer();
            });

            cancelImageButton.setOnClickListener(view -> {
                Cat.d("Clicked cancel image button");
                stopServer();
            });
        } else {
            // The toast uses the application context, so it still shows after the page is swapped
            // for the file list.
            showToast("No WiFi. Connect over Bluetooth with the mobile app.");
            ((MainActivityWear)getActivity()).goToFiles();
        }

        return view;
    }

    /**
     * Requests any Wi-Fi network from the system and starts the server once one is available; if
     * none arrives within 5000 ms, TimeoutHandler opens the add-network settings.
     * DisableBluetoothConfirmation also calls it after turning Bluetooth off.
     */
    public void askForWifi(ConnectivityManager mConnectivityManager){
        // The no-argument Handler binds to the calling thread's looper, so this must be called
        // from a thread that has one.
        // Kept in the field, so that the server's broadcast cancels this timeout too.
        mHandler = new TimeoutHandler(getActivity()); //We need the Activity, so for now pass it in
        connectivityManager = mConnectivityManager;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Binding the process sends its new sockets over this network. Only a successful
                // bind cancels the timeout and starts the server; a failed bind leaves the timeout
                // pending.
                if(mConnectivityManager.bindProcessToNetwork(network)) {
                    mHandler.removeMessages(MESSAGE_CONNECTIVITY_TIMEOUT);
                    mConnectivityManager.bindProcessToNetwork(network);

                    startServer();
                } else {
                    Toast.makeText(getContext(), R.string.no_wifi, Toast.LENGTH_LONG).show();
                }
            }
        };
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        // Queued before requestNetwork, so a network that is already available finds it to cancel.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_CONNECTIVITY_TIMEOUT), 5000);
        try {
            // A SecurityException from a missing network permission is only logged, and the queued
            // timeout still fires.
            mConnectivityManager.requestNetwork(networkRequest, networkCallback);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing once the fragment is detached, since onAvailable can still call it after the
     * page has gone.
     */
    private void startServer(){
        if(getContext() != null) {
            Intent intent = new Intent("com.lantetor.navmusic.ACTION_START_FTPSERVER");
            sendImplicitBroadcast(getContext(), intent);
        }
    }

    /**
     * Leaves for the file list right after sending, without waiting for the stopped broadcast.
     */
    private void stopServer() {
        Intent intent = new Intent("com.lantetor.navmusic.ACTION_STOP_FTPSERVER");
        sendImplicitBroadcast(getContext(), intent);
        ((MainActivityWear)getActivity()).goToFiles();
    }

    /**
     * Turns an implicit broadcast into one explicit send per receiver the package manager
     * resolves, each copy carrying the receiver's component so manifest receivers get it. For
     * example, two matching receivers give two sends, and no match sends nothing.
     */
    private static void sendImplicitBroadcast(Context ctxt, Intent i) {
        PackageManager pm = ctxt.getPackageManager();
        List<ResolveInfo> matches = pm.queryBroadcastReceivers(i, 0);

        for (ResolveInfo resolveInfo : matches) {
            Intent explicit = new Intent(i);
            ComponentName cn =
                    new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                            resolveInfo.activityInfo.name);

            explicit.setComponent(cn);
            ctxt.sendBroadcast(explicit);
        }
    }

    private void updateRunningState() {
        Resources res = getResources();
        String text;
        if (FsService.isRunning()) {
            // if running, tell user ip hostname:port url
            InetAddress address = FsService.getLocalInetAddress();
            // With no address the spinner keeps turning and nothing is sent to connected nodes.
            if (address == null) {
                Cat.v("Unable to retrieve wifi ip address");
                status.setText(R.string.running_summary_failed_to_get_ip_address);
                return;
            } else {

                text = res.getString(R.string.running_summary_started, "ftp://"
                        + address.getHostAddress() + ":" + FsService.PORT + "/");

            }
            status.setText(text);
            // Only this branch hides the spinner.
            sendHostAddress(address.getHostAddress());
            spinner.setVisibility(View.GONE);
        } else {
            status.setText(R.string.running_summary_stopped);
        }
    }

    /**
     * Runs on a new thread because Tasks.await blocks until the connected-node query finishes and
     * may not be called on the main thread.
     */
    private void sendHostAddress(final String hostAddress) {
        new Thread() {
            @Override
            public void run() {
                MessageClient messageClient = Wearable.getMessageClient(App.getAppContext());
                Task<List<Node>> nodeListTask =
                        Wearable
                                .getNodeClient(App.getAppContext())
                                .getConnectedNodes();

                try {
                    List<Node> nodes = Tasks.await(nodeListTask);
                    // Each connected node gets the address in the platform charset's bytes. An
                    // empty node list sends nothing.
                    for (Node node : nodes){
                        messageClient.sendMessage(node.getId(),
                                        App.getAppContext().getString(R.string.NAL_hostname_path),
                                        hostAddress.getBytes())
                                        .addOnCompleteListener(task -> Cat.d("Successfully sent message"))
                                        .addOnSuccessListener(o -> {}
                                        )
                                        .addOnFailureListener(e -> {
                                                    Cat.e(e.getMessage());
                                                    try {
                                                        // Task listeners run on the main thread by default;
                                                        // the catch covers a detached fragment, whose
                                                        // getContext returns null.
                                                        showToast(getContext().getString(R.string.failed_mobile_connection));
                                                    } catch (WindowManager.BadTokenException | NullPointerException e2){
                                                        e2.printStackTrace();
                                                    }
                                                }
                                        );
                    }
                } catch (ExecutionException | InterruptedException e) {
                    // A failed or interrupted node query is only logged, so no address is sent.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(hasWiFi()) {
            updateRunningState();
            Cat.d("onResume: Registering the FTP server actions");
            IntentFilter serverStartedFilter = new IntentFilter();
            serverStartedFilter.addAction("com.lantetor.navmusic.FTPSERVER_STARTED");
            serverStartedFilter.addAction("com.lantetor.navmusic.FTPSERVER_STOPPED");
            serverStartedFilter.addAction("com.lantetor.navmusic.FTPSERVER_FAILEDTOSTART");
            // Registered on the activity, so onPause must unregister it from the same activity.
            getActivity().registerReceiver(mFsActionsReceiver, serverStartedFilter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(hasWiFi()) {
            getActivity().unregisterReceiver(mFsActionsReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // networkCallback is set only once askForWifi has run.
        if (networkCallback != null && !FsService.isRunning()) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    /**
     * Treats all three server actions alike: each clears every pending message on mHandler, the
     * Wi-Fi timeout included, and redraws the status.
     */
    BroadcastReceiver mFsActionsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Cat.v("action received: " + intent.getAction());
            mHandler.removeCallbacksAndMessages(null);
            updateRunningState();
        }
    };

    /**
     * Uses the application context, so it does not need the fragment to be attached.
     */
    private void showToast(String string){
        try {
            Toast.makeText(App.getAppContext(), string, Toast.LENGTH_LONG).show();
        } catch (WindowManager.BadTokenException e){
            e.printStackTrace();
        }
    }

    /**
     * Holds the activity passed to askForWifi and opens the watch's add-network Wi-Fi settings
     * when the timeout message arrives.
     */
    private static class TimeoutHandler extends Handler {

        private Activity activity;

        private TimeoutHandler(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_CONNECTIVITY_TIMEOUT) {
                try {
                    // If activity is null or no activity handles this action, a no-Wi-Fi toast is
                    // shown instead.
                    activity.startActivity(new Intent("com.google.android.clockwork.settings.connectivity.wifi.ADD_NETWORK_SETTINGS"));
                } catch (NullPointerException | ActivityNotFoundException e) {
                    try {
                        Toast.makeText(App.getAppContext(), R.string.no_wifi, Toast.LENGTH_LONG).show();
                    } catch (NullPointerException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Needs an attached fragment, because getContext returns null otherwise.
     */
    private boolean hasWiFi(){
        return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
    }
}
