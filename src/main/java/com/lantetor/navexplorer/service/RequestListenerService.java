/*
 * Receives Wearable Data Layer messages and data items and turns them into local actions. Each
 * incoming message path is compared against path strings from resources: two paths launch
 * MainActivityWear in a new task with a boolean request extra, and the other recognised paths pass
 * the raw message bytes to one SenderUtil operation. Changed data items at the "/file" path hand
 * their file asset and uri string to SenderUtil. The SenderUtil instance is built in onCreate and
 * shared by every handler.
 */
package com.lantetor.navexplorer.service;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.lantetor.navexplorer.R;
import com.lantetor.navexplorer.activity.MainActivityWear;
import com.lantetor.navexplorer.util.SenderUtil;

import net.vrallev.android.cat.Cat;

public class RequestListenerService extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Created in onCreate, which Android runs before delivering any message or data callback, so
     * the handlers use it without a null check.
     */
    private SenderUtil senderUtil;
    /**
     * Extra key set to true when a NAL_request_path message launches MainActivityWear.
     */
    public static final String WIFI_REQUEST_SENT = "wifi_request_sent";
    /**
     * Extra key set to true when a NAL_bluetooth_path message launches MainActivityWear.
     */
    public static final String BLUETOOTH_REQUEST_SENT = "bluetooth_request_sent";

    @Override
    public void onCreate()
    {
        super.onCreate();

        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction("com.lantetor.navmusic.FTPSERVER_STARTED");
        receiverFilter.addAction("com.lantetor.navmusic.FTPSERVER_STOPPED");
        receiverFilter.addAction("com.lantetor.navmusic.FTPSERVER_FAILEDTOSTART");

        senderUtil = new SenderUtil();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent)
    {
        Cat.d("Hostname message: " + messageEvent.getPath());

        Intent startIntent;

        // Branches are tested in order and only the first matching path runs; a path that matches
        // none is logged and otherwise ignored.
        if (pathMatches(messageEvent, R.string.NAL_request_path))
        {
            startIntent = new Intent(this, MainActivityWear.class);
            // A service has no activity task of its own, so Android requires
            // FLAG_ACTIVITY_NEW_TASK to start an activity from here.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.putExtra(WIFI_REQUEST_SENT, true);
            startActivity(startIntent);
            Cat.d("Received request. Starting main activity to send file");
        }
        else if (pathMatches(messageEvent, R.string.NAL_bluetooth_path))
        {
            startIntent = new Intent(this, MainActivityWear.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.putExtra(BLUETOOTH_REQUEST_SENT, true);
            startActivity(startIntent);
            Cat.d("Received request. Starting main activity to send file");
        }
        else if (pathMatches(messageEvent, R.string.NAL_list_request_path))
        {
            // From here on each branch forwards the message payload bytes unchanged to the
            // matching SenderUtil method.
            senderUtil.list(messageEvent.getData());
        }
        else if (pathMatches(messageEvent, R.string.NAL_change_working_directory_path))
        {
            senderUtil.changeWorkingDirectory(messageEvent.getData());
        }
        else if (pathMatches(messageEvent, R.string.NAL_delete_file_path))
        {
            senderUtil.deleteFile(messageEvent.getData());
        }
        else if (pathMatches(messageEvent, R.string.NAL_create_directory_path))
        {
            senderUtil.createDirectory(messageEvent.getData());
        }
        else if (pathMatches(messageEvent, R.string.NAL_rename_file_path))
        {
            senderUtil.renameFile(messageEvent.getData());
        }
        else if (pathMatches(messageEvent, R.string.NAL_file_request_path))
        {
            senderUtil.sendFile(messageEvent.getData());
        }
        else if (pathMatches(messageEvent, R.string.NAL_copy_file_path))
        {
            senderUtil.copyFile(messageEvent.getData());
        }
        else if (pathMatches(messageEvent, R.string.NAL_cut_file_path))
        {
            senderUtil.cutFile(messageEvent.getData());
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents)
    {
        Cat.d("Got data changed from asset");
        for (DataEvent event : dataEvents)
        {
            Cat.d("Event path: " + event.getDataItem().getUri().getPath());
            // Deletion events are skipped, so only added or updated items reach SenderUtil.
            if (event.getType() == DataEvent.TYPE_CHANGED)
            {
                // DataItem changed
                if (event.getDataItem().getUri().getPath().equals("/file"))
                {
                    // Only items at the exact path "/file" are read; the asset is stored under key
                    // "file" and the uri string under key "uri" in the item's DataMap.
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                    Asset fileAsset = dataMapItem.getDataMap().getAsset("file");
                    String uri = dataMapItem.getDataMap().getString("uri");

                    senderUtil.receiveFile(fileAsset, uri);
                }
            }
        }
    }

    /**
     * Checks if the path in the message event is the same as a given resource id
     *
     * @param messageEvent MessageEvent to test
     * @param resId        Resource id of target string to test against
     * @return True if the strings are the same
     */
    private boolean pathMatches(MessageEvent messageEvent, int resId)
    {
        // The resource string is looked up on each call, and the comparison is exact and
        // case-sensitive.
        return messageEvent.getPath().equals(getResources().getString(resId));
    }

    @Override
    public void onConnected(Bundle bundle)
    {

    }

    @Override
    public void onConnectionSuspended(int i)
    {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {

    }

}
