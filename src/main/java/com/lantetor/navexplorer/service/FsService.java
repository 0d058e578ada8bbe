/*
 * Runs an embedded Apache FtpServer for as long as this Android service lives. onStartCommand
 * starts it on a background thread unless one is already running. startServer sets up one listener
 * and an anonymous user with write access rooted at external storage, and onDestroy stops the
 * server. The server sits in a static field shared by isRunning, startServer and onDestroy, so the
 * running state belongs to the process rather than to one service instance. Each outcome is
 * announced with one of the ACTION_ broadcasts.
 */
package com.lantetor.navexplorer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;

import com.lantetor.navexplorerlibrary.App;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;

import net.vrallev.android.cat.Cat;

/**
 * The watch's FTP server: serves external storage on port 2122 to the anonymous login that the
 * phone's FTPService uses, while the service runs, and broadcasts whether it started or stopped.
 */
public class FsService extends Service {
    public static final String ACTION_STARTED = "com.lantetor.navmusic.FTPSERVER_STARTED";
    public static final String ACTION_STOPPED = "com.lantetor.navmusic.FTPSERVER_STOPPED";
    public static final String ACTION_FAILEDTOSTART = "com.lantetor.navmusic.FTPSERVER_FAILEDTOSTART";
    public static final int PORT = 2122;

    /**
     * Set only after start() succeeds and cleared in onDestroy, so it stays null after a failed
     * start.
     */
    private static FtpServer server;

    public static boolean isRunning() {
        // A server that has stopped on its own counts as not running, so the next start command
        // builds a new one.
        return server != null && !server.isStopped();
    }

    /** The device's Wi-Fi address, or null without a Wi-Fi connection. */
    public static InetAddress getLocalInetAddress() {
        WifiManager wifi = (WifiManager) App.getAppContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        // A zero address is treated as no connection.
        if (ip == 0) {
            return null;
        }
        try {
            // The address is an int in little-endian byte order.
            return InetAddress.getByAddress(new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
        } catch (UnknownHostException e) {
            return null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isRunning()) {
            // Starting the server binds its listening port, so it runs off the main thread.
            // START_STICKY asks the system to recreate the service if it is killed.
            new Thread(this::startServer).start();
        }
        return START_STICKY;
    }

    /**
     * Synchronized on this service, so start threads from the same instance build their servers
     * one at a time.
     */
    private synchronized void startServer() {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setPort(PORT);
        serverFactory.addListener("default", listenerFactory.createListener());
        ConnectionConfigFactory connectionConfig = new ConnectionConfigFactory();
        connectionConfig.setAnonymousLoginEnabled(true);
        serverFactory.setConnectionConfig(connectionConfig.createConnectionConfig());
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
        // WritePermission is the only authority given, so the anonymous user may write anywhere
        // under its home directory.
        anonymous.setAuthorities(Collections.singletonList(new WritePermission()));
        try {
            serverFactory.getUserManager().save(anonymous);
            FtpServer newServer = serverFactory.createServer();
            newServer.start();
            server = newServer;
            Cat.d("FTP server started on port " + PORT);
            sendBroadcast(new Intent(ACTION_STARTED));
        } catch (FtpException | RuntimeException e) {
            Cat.e("FTP server failed to start: " + e);
            sendBroadcast(new Intent(ACTION_FAILEDTOSTART));
            // stopSelf leads to onDestroy, which finds a null server and so sends no stopped
            // broadcast after the failure broadcast.
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Only a started server is stopped and announced. Clearing the field lets a later start
        // command build a fresh server.
        if (server != null) {
            server.stop();
            server = null;
            sendBroadcast(new Intent(ACTION_STOPPED));
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the server is controlled by starting and stopping the service.
        return null;
    }
}
