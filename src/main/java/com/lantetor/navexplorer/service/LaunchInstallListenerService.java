/*
 * Opens an app on the phone when a watch sends a message: the payload text becomes a package name
 * under a fixed prefix and is passed to NavFiles.openApp. The GoogleApiClient connection callbacks
 * have empty bodies and do nothing.
 */
package com.lantetor.navexplorer.service;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.lantetor.navexplorerlibrary.App;
import com.lantetor.navexplorerlibrary.NavFiles;

import net.vrallev.android.cat.Cat;

public class LaunchInstallListenerService extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Cat.d("Got message from wear");
        byte[] rawData = messageEvent.getData();
        String app = new String(rawData);
        // The payload is decoded with the default charset and appended to "com.lantetor." to
        // form the package to open. A payload "x" opens "com.lantetor.x".
        NavFiles.openApp(App.getAppContext(), "com.lantetor." + app);
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
