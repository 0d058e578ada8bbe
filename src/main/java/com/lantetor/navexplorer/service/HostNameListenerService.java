/*
 * Handles Wearable Data Layer events from a watch. A message carries a server address, which is
 * saved in settings before MainActivity is started. A change at the "/mobile_file" path carries an
 * asset that is written to a target file, and then a downloaded broadcast is sent. A bare file
 * name is written to the external cache and also opened. The GoogleApiClient connection callbacks
 * are empty and have no effect.
 */
package com.lantetor.navexplorer.service;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.lantetor.navexplorer.activity.MainActivity;
import com.lantetor.navexplorer.model.SelectedFiles;
import com.lantetor.navexplorer.util.SettingsUtil;
import com.lantetor.navexplorerlibrary.App;
import com.lantetor.navexplorerlibrary.AssetHelper;
import com.lantetor.navexplorerlibrary.NavFile;

import java.io.File;

import net.vrallev.android.cat.Cat;

public class HostNameListenerService extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Cat.d("Got message from wear");
        byte[] rawData = messageEvent.getData();
        // The bytes are decoded with the platform default charset and stored without checks.
        String server = new String(rawData);
        SettingsUtil.INSTANCE.setServerAddress(this, server);

        Intent intent = new Intent(this, MainActivity.class);
        // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    //Handles the incoming file from wear.
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Cat.d("Got data changed from asset");
        for (DataEvent event : dataEvents) {
            Cat.d("Event path: " + event.getDataItem().getUri().getPath());
            // Deleted data items and items at other paths are skipped; only changes at exactly
            // "/mobile_file" are handled.
            if (event.getType() == DataEvent.TYPE_CHANGED &&
                    event.getDataItem().getUri().getPath().equals("/mobile_file")) {
                DataItem dataItem = event.getDataItem();
                DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                Asset asset = dataMapItem.getDataMap().getAsset("mobile_file");
                String uri = dataMapItem.getDataMap().getString("uri");
                // With no "uri" in the data map, the working file kept in settings is used as the
                // target.
                if (uri == null)
                    uri = SettingsUtil.INSTANCE.getWorkingFile(this);

                // A target with no "/" is a bare name in the external cache. It is written,
                // reported as downloaded, then opened. Any other target is written and only a
                // downloaded broadcast is sent.
                if (!uri.contains("/")) {
                    // A target "a.txt" becomes "a.txt" inside the app's external cache directory.
                    File file = new File(getExternalCacheDir().toString() + "/" + uri);
                    AssetHelper.CreateFileFromAsset(asset, App.getAppContext(), NavFile.fromFile(file));
                    sendBroadcast(new Intent(BluetoothService.BROADCAST_FILE_DOWNLOADED));
                    SelectedFiles.OpenFile(this, NavFile.fromFile(file));
                } else {
                    // Here the target is parsed as a Uri and wrapped as a single-document file
                    // before the asset is written into it.
                    AssetHelper.CreateFileFromAsset(asset, App.getAppContext(), NavFile.fromSingleUri(App.getAppContext(), Uri.parse(uri)));
                    Intent completeIntent = new Intent(BluetoothService.BROADCAST_FILE_DOWNLOADED);
                    Cat.d("Sending file downloaded confirmation");
                    sendBroadcast(completeIntent);
                }
            }
        }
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
