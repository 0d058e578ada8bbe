/*
 * Walks each configured sync folder on a background thread and sends every file inside it, at any
 * depth, to the wearable data layer as an asset. doInBackground loops over the roots from
 * SettingsUtil, and syncContents recurses into subfolders and hands each plain file to sendFile.
 * sendFile puts a data item holding the asset and the file's local path. Once the put succeeds, it
 * registers a listener that logs the file as sent when a reply arrives on the file-received path.
 */
package com.lantetor.navexplorer.task;

import android.os.AsyncTask;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.lantetor.navexplorer.R;
import com.lantetor.navexplorer.util.SettingsUtil;
import com.lantetor.navexplorerlibrary.App;
import com.lantetor.navexplorerlibrary.AssetHelper;
import com.lantetor.navexplorerlibrary.NavFile;

import net.vrallev.android.cat.Cat;

public class FolderSyncTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        for(NavFile file : SettingsUtil.INSTANCE.getSyncFolders(App.getAppContext())) {
            syncContents(file);
        }
        return null;
    }

    private void sendFile(NavFile file) {
        Cat.d("Sending file as asset");
        Asset asset = AssetHelper.CreateAssetFromFile(App.getAppContext(), file);

        // Every file uses the same "/file" path, so each put updates one shared data item rather
        // than creating a separate item per file.
        PutDataMapRequest updateRequest = PutDataMapRequest.create("/file");
        updateRequest.getDataMap().putAsset("file", asset);
        updateRequest.getDataMap().putString("uri", file.getFile().getPath());
        PutDataRequest request = updateRequest.asPutDataRequest();

        Wearable.getDataClient(App.getAppContext()).putDataItem(request).addOnSuccessListener(new OnSuccessListener<DataItem>() {
            @Override
            public void onSuccess(DataItem dataItem) {
                Cat.d("Successfully sent file");
                final MessageClient messageClient = Wearable.getMessageClient(App.getAppContext());
                // The listener is added only after the put succeeds, and each successful put adds
                // its own listener.
                messageClient.addListener(new MessageClient.OnMessageReceivedListener() {
                    @Override
                    public void onMessageReceived(MessageEvent messageEvent) {

                        // The listener removes itself on the first message of any path, so a
                        // message on another path ends the wait without logging.
                        messageClient.removeListener(this);

                        if (messageEvent.getPath().equals(App.getAppContext().getString(R.string.NAL_file_received_path))) {
                            Cat.d("Sent file " + file.getName());
                        }
                    }
                });
            }
        });
    }

    private void syncContents(NavFile sourceFile) {
        for(NavFile file : sourceFile.listFiles(App.getAppContext())) {
            // Folders themselves are never sent, only the files under them, so an empty folder
            // sends nothing.
            if(file.isDirectory())
                syncContents(file);
            else
                sendFile(file);
        }

    }

}
