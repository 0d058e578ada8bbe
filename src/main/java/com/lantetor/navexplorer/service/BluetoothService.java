/*
 * Carries out file actions between this device and connected wearable nodes over the Wearable
 * message and data clients: listing, creating folders, renaming, deleting, uploading, downloading
 * and opening. Each action arrives as an intent in onStartCommand, which resets the shared fields
 * (files, counters, pending, notificationHelper) and starts a chain in which each step sends one
 * request from a background thread, waits for the matching reply in a message listener, and from
 * there calls itself with the rest of the queue. Folders are walked depth-first: the rest of the
 * current queue is pushed onto pending, the folder's contents become the queue, and the saved
 * queue is popped when they run out. Downloads of single files advance not on a reply here but on
 * a BROADCAST_FILE_DOWNLOADED broadcast caught by fileDownloadedReceiver. Progress, listings and
 * completion go out as broadcasts.
 */
package com.lantetor.navexplorer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcelable;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.lantetor.navexplorer.R;
import com.lantetor.navexplorer.model.SelectedFiles;
import com.lantetor.navexplorer.util.NotificationHelper;
import com.lantetor.navexplorer.util.SettingsUtil;
import com.lantetor.navexplorerlibrary.App;
import com.lantetor.navexplorerlibrary.AssetHelper;
import com.lantetor.navexplorerlibrary.BluetoothFile;
import com.lantetor.navexplorerlibrary.ByteHelper;
import com.lantetor.navexplorerlibrary.NavFile;
import com.lantetor.navexplorerlibrary.NavFiles;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.vrallev.android.cat.Cat;

/**
 * The ACTION_ strings are the intent actions onStartCommand accepts, the BROADCAST_ strings are
 * the intents it sends back or listens for, and the EXTRA_ strings are the keys used inside both.
 */
public class BluetoothService extends Service {
    public static final String ACTION_LIST = "com.lantetor.navexplorer.bluetooth_action_list";
    public static final String ACTION_DELETE = "com.lantetor.navexplorer.bluetooth_action_delete";
    public static final String ACTION_CREATE = "com.lantetor.navexplorer.bluetooth_action_create";
    public static final String ACTION_UPLOAD = "com.lantetor.navexplorer.bluetooth_action_upload";
    public static final String ACTION_DOWNLOAD = "com.lantetor.navexplorer.bluetooth_action_download";
    public static final String ACTION_OPEN = "com.lantetor.navexplorer.bluetooth_action_open";
    public static final String ACTION_RENAME = "com.lantetor.navexplorer.bluetooth_action_rename";
    public static final String BROADCAST_LIST = "com.lantetor.navexplorer.bluetooth_broadcast_list";
    public static final String BROADCAST_COMPLETE = "com.lantetor.navexplorer.bluetooth_broadcast_complete";
    public static final String BROADCAST_UPDATE = "com.lantetor.navexplorer.bluetooth_broadcast_update";
    /**
     * Not sent from here: fileDownloadedReceiver listens for it during a download or open and
     * requests the next queued entry each time it arrives.
     */
    public static final String BROADCAST_FILE_DOWNLOADED = "com.lantetor.navexplorer.bluetooth_broadcast_file_downloaded";
    /**
     * Holds a remote path for ACTION_LIST, ACTION_CREATE and ACTION_RENAME, but a local folder URI
     * string for ACTION_DOWNLOAD, which parses it with Uri.parse.
     */
    public static final String EXTRA_DIRECTORY = "com.lantetor.navexplorer.bluetooth_extra_directory";
    public static final String EXTRA_FILES = "com.lantetor.navexplorer.bluetooth_extra_files";
    public static final String EXTRA_FILE = "com.lantetor.navexplorer.bluetooth_extra_file";
    public static final String EXTRA_SUCCESS = "com.lantetor.navexplorer.bluetooth_extra_success";
    public static final String EXTRA_PROGRESS = "com.lantetor.navexplorer.bluetooth_extra_progress";
    public static final String EXTRA_CUT = "com.lantetor.navexplorer.bluetooth_extra_cut";
    public static final String EXTRA_NAME = "com.lantetor.navexplorer.bluetooth_extra_name";
    /**
     * Handled by reporting failure through BROADCAST_COMPLETE, which also dismisses any
     * notification, and then stopping the service.
     */
    public static final String ACTION_CANCEL = "com.lantetor.navexplorer.cancel";
    /**
     * Remote directory set by the last ACTION_LIST. ACTION_UPLOAD reuses it, so a
     * listing has to come first for their paths to point anywhere.
     */
    private String directory;
    /**
     * Queue of the current action, mixing local NavFile and remote BluetoothFile entries that
     * SelectedFiles.isFile and isBluetoothFile tell apart. The queue methods consume it from the
     * front, and downloadFiles points it at whichever list it is working through so the receiver
     * resumes that one.
     */
    private ArrayList<Object> files = new ArrayList<>();
    /**
     * Denominator for getPercentage; set from the top-level queue, and grown during an upload as
     * each local folder's contents are listed.
     */
    private float totalFiles;
    /**
     * Entries counted so far; getPercentage increments it on every call.
     */
    private float filesTransferred;
    /**
     * Whether the current transfer is a move; fileDownloadedReceiver reads it because the
     * broadcast carries no such flag.
     */
    private boolean cut;
    /**
     * Destination of a download. It is replaced by each subfolder created on the way down and
     * restored from the pending frame on the way back up.
     */
    private NavFile localDirectory;
    /**
     * Remote file of an ACTION_OPEN, attached to the next completion broadcast and then cleared.
     */
    private BluetoothFile fileToOpen;
    /**
     * Null for list, delete, create and rename, so their progress only goes out as broadcasts;
     * upload, download and open build one so progress also shows as a notification.
     */
    private NotificationHelper notificationHelper;
    /**
     * Tracks registration of fileDownloadedReceiver so register and unregister each take effect at
     * most once per registration.
     */
    boolean fileDownloadedReceiverRegistered;
    /**
     * What follows a folder being worked through: the rest of its queue, the directory that queue
     * goes to, and for an upload the local folder itself.
     */
    private final ArrayDeque<Object[]> pending = new ArrayDeque<>();
    /** The entries of a download that is a move, deleted on the watch once they have arrived. */
    private ArrayList<Object> cutSources;

    public BluetoothService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, does nothing.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_LIST:
                    // Dropping the helper keeps a listing from updating a transfer notification.
                    notificationHelper = null;
                    directory = intent.getStringExtra(EXTRA_DIRECTORY);
                    listFiles(directory);
                    break;
                case ACTION_DELETE:
                    notificationHelper = null;
                    // The list from the intent is consumed in place by deleteFiles, one entry per
                    // step.
                    files = (ArrayList<Object>) intent.getSerializableExtra(EXTRA_FILES);
                    // Counters must follow the assignment of files, since initCounters reads its
                    // size.
                    initCounters();
                    deleteFiles(files);
                    break;
                case ACTION_CREATE:
                    notificationHelper = null;
                    createDirectory(intent.getStringExtra(EXTRA_DIRECTORY));
                    break;
                case ACTION_UPLOAD:
                    files = (ArrayList<Object>) intent.getSerializableExtra(EXTRA_FILES);
                    initCounters();
                    cut = intent.getBooleanExtra(EXTRA_CUT, false);
                    notificationHelper = new NotificationHelper(this, R.drawable.ic_content_copy_white_24dp, getResources().getString(R.string.transferring_files));
                    totalFiles = files.size();
                    filesTransferred = 0;
                    // The destination is the directory field left by the last ACTION_LIST, not an
                    // extra of this intent.
                    Cat.d("Starting upload to directory " + directory);
                    uploadFiles(files, cut, directory);
                    break;
                case ACTION_DOWNLOAD:
                    files = (ArrayList<Object>) intent.getSerializableExtra(EXTRA_FILES);
                    initCounters();
                    // Wraps the local destination folder URI as a NavFile that pastes and created
                    // subfolders go into.
                    localDirectory = NavFile.fromSingleUri(this, Uri.parse(intent.getStringExtra(EXTRA_DIRECTORY)));
                    cut = intent.getBooleanExtra(EXTRA_CUT, false);
                    // A copy is taken before downloadFiles starts removing entries, so the full
                    // list of sources is still there for the deletion pass at the end.
                    cutSources = cut ? new ArrayList<>(files) : null;
                    notificationHelper = new NotificationHelper(this, R.drawable.ic_content_copy_white_24dp, getResources().getString(R.string.transferring_files));
                    // Only the first entry is requested here. Later entries resume from
                    // fileDownloadedReceiver, registered first so that no reply comes unheard.
                    registerFileDownloadedReceiver();
                    downloadFiles(files, cut, false);
                    break;
                case ACTION_OPEN:
                    // The single file is queued as a one-entry list and downloaded with open set,
                    // which stores the bare name as the working file and keeps the entry in
                    // fileToOpen.
                    Parcelable file = intent.getParcelableExtra(EXTRA_FILE);
                    files = new ArrayList<>();
                    files.add(file);
                    notificationHelper = new NotificationHelper(this, R.drawable.ic_arrow_up_white_24dp, getResources().getString(R.string.open));
                    initCounters();
                    registerFileDownloadedReceiver();
                    downloadFiles(files, false, true);
                    break;
                case ACTION_RENAME:
                    notificationHelper = null;
                    String fileName = intent.getStringExtra(EXTRA_FILE);
                    // The new name sent to the watch together with the joined path.
                    String name = intent.getStringExtra(EXTRA_NAME);
                    // The path joins the file's own directory, as the sender gives it, with the
                    // bare file name from EXTRA_FILE.
                    renameFile(intent.getStringExtra(EXTRA_DIRECTORY) + "/" + fileName, name);
                    break;
                case ACTION_CANCEL:
                    // Reports failure to listeners before the service stops; stopForeground(true)
                    // also removes its notification.
                    sendActionCompleted(false);
                    stopForeground(true);
                    stopSelf();
                    break;
                default:
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Clearing pending drops folder frames from an earlier action so they can't be resumed by this
     * one.
     */
    private void initCounters() {
        pending.clear();
        totalFiles = files.size();
        filesTransferred = 0;
    }

    /**
     * Increments filesTransferred before dividing, so each call counts one entry: with 4 entries
     * the calls return 25, 50, 75 and 100; with 3 the first returns 33 after truncation. With
     * totalFiles at 0 it returns 100 and counts nothing.
     */
    private int getPercentage() {
        int percentage = 100;
        if (totalFiles > 0) {
            percentage = (int) ((++filesTransferred) / (float) totalFiles * 100);
        }
        return percentage;
    }

    /**
     * Each file-downloaded broadcast requests the next entry of files with the current cut flag.
     * It passes open as false; for an open the list held one entry, so this call finds it empty
     * and finishes.
     */
    BroadcastReceiver fileDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            downloadFiles(files, cut, false);
        }
    };

    /**
     * Runs on its own thread because Tasks.await blocks until the connected nodes are known. A
     * list request carrying the path is sent to each node; with no connected node nothing is sent
     * and no BROADCAST_LIST goes out.
     */
    private void listFiles(final String dir) {
        new Thread() {
            @Override
            public void run() {
                final MessageClient messageClient = Wearable.getMessageClient(App.getAppContext());
                Task<List<Node>> nodeListTask =
                        Wearable.getNodeClient(getApplicationContext()).getConnectedNodes();
                try {
                    // Await failures or interruption are only printed; no broadcast follows.
                    for (Node node : Tasks.await(nodeListTask)) {

                        // One listener per node. It ignores other paths and stays registered until
                        // a list response arrives or the request can't be sent.
                        final MessageClient.OnMessageReceivedListener listener = new MessageClient.OnMessageReceivedListener() {

                            @Override
                            public void onMessageReceived(MessageEvent messageEvent) {
                                if (messageEvent.getPath().equals(getApplicationContext().getString(R.string.NAL_list_response_path))) {
                                    Cat.d("Getting list");
                                    messageClient.removeListener(this);
                                    // Decoded entries are given dir as their parent directory,
                                    // which later delete, copy and download requests join with
                                    // their names.
                                    ArrayList<BluetoothFile> files = ByteHelper.BytesToBluetoothFiles(messageEvent.getData(), dir);
                                    sendList(files, true);
                                }
                            }
                        };
                        messageClient.addListener(listener);
                        messageClient.sendMessage(node.getId(), getApplicationContext().getString(R.string.NAL_list_request_path), dir.getBytes())
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        Cat.e(e.getMessage());
                                        messageClient.removeListener(listener);
                                        // A failed send broadcasts an empty listing with success
                                        // false after removing the listener, so no later reply is
                                        // handled.
                                        sendList(null, false);
                                    }
                                })
                                .addOnSuccessListener(new OnSuccessListener<Integer>() {
                                    @Override
                                    public void onSuccess(Integer integer) {
                                        Cat.d("Successfully sent list request for directory " + dir);
                                    }
                                });
                    }
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Step of the upload queue. A local folder at the head is replaced by its listed contents
     * under a deeper target path; any other head is reported for progress, its target path is sent
     * as the working directory, and once that message is sent the overload below transfers it. An
     * empty queue resumes the parent frame from pending or completes with success.
     */
    private void uploadFiles(ArrayList<Object> files, boolean cut, String directory) {
        if (files.size() > 0) {
            if (SelectedFiles.isFile(files.get(0)) && ((NavFile) files.get(0)).isDirectory()) {
                // Removing the folder from the same list that goes into the frame means the parent
                // queue resumes right after it.
                NavFile dir = (NavFile) files.remove(0);
                ArrayList<Object> newFiles = new ArrayList<>();
                // The folder's children become a fresh queue, and their count is added to
                // totalFiles so the percentage reflects them: 2 entries where the first is a
                // folder of 3 gives a total of 5, and the first child reports 20.
                newFiles.addAll(NavFiles.fetchList(this, dir));
                this.totalFiles += newFiles.size();
                // The rest of the queue follows once the folder's files are sent.
                pending.push(new Object[]{files, directory, dir});
                // A folder named Maps under /watch sends its children to /watch/Maps.
                uploadFiles(newFiles, cut, directory + "/" + dir.getName());
            } else {
                sendProgressUpdate(getPercentage());
                // Target path of the head entry: the current directory plus its name.
                final String workingFile = directory + "/" + SelectedFiles.GetFileName(files.get(0));
                new Thread() {
                    @Override
                    public void run() {
                        final MessageClient messageClient = Wearable.getMessageClient(App.getAppContext());
                        Task<List<Node>> nodeListTask =
                                Wearable.getNodeClient(getApplicationContext()).getConnectedNodes();
                        try {
                            for (Node node : Tasks.await(nodeListTask)) {
                                messageClient.sendMessage(node.getId(), getApplicationContext().getString(R.string.NAL_change_working_directory_path), workingFile.getBytes())
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                Cat.e(e.getMessage());
                                                // A failed working-directory message ends the action
                                                // with success false, and the queue stops there.
                                                sendActionCompleted(false);
                                            }
                                        })
                                        .addOnSuccessListener(new OnSuccessListener<Integer>() {
                                            @Override
                                            public void onSuccess(Integer integer) {
                                                // Hands over the same list with its head still in
                                                // place; the overload below removes it.
                                                uploadFiles(directory, files, cut);
                                            }
                                        });
                            }
                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();

            }
        } else if (!pending.isEmpty()) {
            Object[] rest = pending.pop();
            // A moved folder goes once its files have gone; a folder that isn't empty stays.
            if (cut) {
                ((NavFile) rest[2]).delete(this);
            }
            uploadFiles((ArrayList<Object>) rest[0], cut, (String) rest[1]);
        } else {
            sendActionCompleted(true);
        }
    }

    /**
     * Transfers the head entry and removes it from the queue. A local NavFile is sent as an Asset
     * in a data item and the queue continues when the watch replies on the file-received path; a
     * remote BluetoothFile already on the watch is copied or moved by a request message and the
     * queue continues on the matching reply. Either way the continuation goes back through the
     * overload above, which handles folders and the working directory of the next entry.
     */
    private void uploadFiles(final String directory, ArrayList<Object> files, final boolean cut) {
        if (files.size() > 0) {
            Cat.d("Starting file transfer");
            final Object currentFile = files.get(0);
            files.remove(0);
            final MessageClient messageClient = Wearable.getMessageClient(this);
            if (SelectedFiles.isFile(currentFile)) {
                Cat.d("local file. Starting message");
                final NavFile file = (NavFile) currentFile;
                // Copy of the remaining queue captured by the reply listener.
                ArrayList<Object> currentFiles = new ArrayList<>(files);
                Cat.d("Sending file as asset");
                Asset asset = AssetHelper.CreateAssetFromFile(App.getAppContext(), file);
                PutDataMapRequest dataMap = PutDataMapRequest.create("/file");
                dataMap.getDataMap().putAsset("file", asset);
                // The current time makes each request's data map differ, even for the same file
                // sent to the same path again.
                dataMap.getDataMap().putLong("Time", System.currentTimeMillis());
                // Tells the receiver where to write the file.
                dataMap.getDataMap().putString("uri", directory + "/" + file.getName());
                PutDataRequest request = dataMap.asPutDataRequest();
                // Asks for the item to be delivered right away instead of on a later sync.
                request.setUrgent();
                // The acknowledgement listener is added before the put, so that the reply can't
                // come before it.
                messageClient.addListener(new MessageClient.OnMessageReceivedListener() {
                    @Override
                    public void onMessageReceived(MessageEvent messageEvent) {
                        // Only a file-received reply removes the listener and continues the
                        // queue; other messages leave it waiting.
                        if (messageEvent.getPath().equals(BluetoothService.this.getString(R.string.NAL_file_received_path))) {
                            messageClient.removeListener(this);
                            // For a move the local file is deleted only after the watch confirms
                            // receipt; if that fails it is logged and the queue carries on.
                            if (cut && !file.delete(App.getAppContext())) {
                                Cat.e("Couldn't delete the file");
                            }
                            uploadFiles(currentFiles, cut, directory);
                        }
                    }
                });
                Wearable.getDataClient(this).putDataItem(request).addOnSuccessListener(new OnSuccessListener<DataItem>() {
                    @Override
                    public void onSuccess(DataItem dataItem) {
                        Cat.d("Successfully sent file");
                    }
                });
            } else {
                // A remote entry is copied or moved on the watch itself; the response path must
                // match the request path chosen here for the listener to continue.
                final String requestPath, responsePath;
                final BluetoothFile file = (BluetoothFile) currentFile;
                if (cut) {
                    requestPath = getString(R.string.NAL_cut_file_path);
                    responsePath = getString(R.string.NAL_cut_complete_path);
                } else {
                    requestPath = getString(R.string.NAL_copy_file_path);
                    responsePath = getString(R.string.NAL_copied_file_path);
                }
                // Copy of the remaining queue captured by the reply listener.
                final ArrayList<Object> currentFiles = new ArrayList<>(files);
                new Thread() {
                    @Override
                    public void run() {
                        final MessageClient appMessageClient = Wearable.getMessageClient(App.getAppContext());
                        Task<List<Node>> nodeListTask =
                                Wearable.getNodeClient(getApplicationContext()).getConnectedNodes();
                        try {
                            for (Node node : Tasks.await(nodeListTask)) {
                                // The listener is added before the request is sent, so a quick
                                // reply is still caught.
                                appMessageClient.addListener(new MessageClient.OnMessageReceivedListener() {
                                    @Override
                                    public void onMessageReceived(MessageEvent messageEvent) {
                                        if (messageEvent.getPath().equals(responsePath)) {
                                            appMessageClient.removeListener(this);
                                            uploadFiles(currentFiles, cut, directory);
                                        }
                                    }
                                });
                                appMessageClient.sendMessage(node.getId(), requestPath, ByteHelper.BluetoothFileToBytes(file))
                                        .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            // A failed send is only logged; the listener stays
                                            // registered and the queue does not advance.
                                            Cat.e(e.getMessage());
                                        }
                                    });
                            }
                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Step of the download queue, consuming entries from the front. A remote folder becomes a
     * local subfolder and its listing from the watch becomes the new queue; a remote file is
     * requested and the next step comes from fileDownloadedReceiver; a local entry is pasted at
     * once. An empty queue pops the parent frame, or at the end unregisters the receiver and
     * either deletes the moved sources or reports success.
     */
    private void downloadFiles(ArrayList<Object> files, final boolean cut, final boolean open) {
        // The downloaded broadcast resumes from the list being worked through.
        this.files = files;
        if (files.size() > 0) {
            // Each entry, folder or file, counts once against totalFiles, which here is set only
            // from the top-level list.
            sendProgressUpdate(getPercentage());
            Object currentFile = files.get(0);
            files.remove(0);
            if (SelectedFiles.isBluetoothFile(currentFile)) {
                final BluetoothFile file = (BluetoothFile) currentFile;
                if (file.isDirectory()) {
                    // From here, localDirectory points at the new folder, so every entry of its
                    // listing lands inside it; the rest of this queue follows with the directory
                    // it had.
                    pending.push(new Object[]{files, localDirectory});
                    localDirectory = localDirectory.createDirectory(this, file.getName());
                    new Thread() {
                        @Override
                        public void run() {
                            final MessageClient messageClient = Wearable.getMessageClient(App.getAppContext());
                            Task<List<Node>> nodeListTask =
                                    Wearable.getNodeClient(getApplicationContext()).getConnectedNodes();
                            try {
                                for (Node node : Tasks.await(nodeListTask)) {

                                    messageClient.addListener(new MessageClient.OnMessageReceivedListener() {
                                        @Override
                                        public void onMessageReceived(MessageEvent messageEvent) {
                                            if (messageEvent.getPath().equals(getApplicationContext().getString(R.string.NAL_list_response_path))) {
                                                Cat.d("Getting list");
                                                messageClient.removeListener(this);
                                                // Listed entries get the folder's full remote path
                                                // as their directory, so their own requests and any
                                                // deeper listings resolve under it.
                                                ArrayList<Object> files = new ArrayList<>(ByteHelper.BytesToBluetoothFiles(messageEvent.getData(), file.getDirectory() + "/" + file.getName()));
                                                // The listing becomes the queue; the previous queue
                                                // waits in the pending frame pushed above.
                                                downloadFiles(files, cut, open);
                                            }
                                        }
                                    });
                                    messageClient.sendMessage(node.getId(), getApplicationContext().getString(R.string.NAL_list_request_path), (file.getDirectory() + "/" + file.getName()).getBytes())
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception e) {
                                                    Cat.e(e.getMessage());
                                                    // A failed listing request sends a failed
                                                    // BROADCAST_LIST; the download does not continue
                                                    // from here.
                                                    sendList(null, false);
                                                }
                                            })
                                            .addOnSuccessListener(new OnSuccessListener<Integer>() {
                                                @Override
                                                public void onSuccess(Integer integer) {
                                                    Cat.d("Successfully sent list request for directory " + file.getDirectory() + "/" + file.getName());
                                                }
                                            });
                                }
                            } catch (ExecutionException | InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                } else {
                    new Thread() {
                        @Override
                        public void run() {
                            final MessageClient messageClient = Wearable.getMessageClient(App.getAppContext());
                            Task<List<Node>> nodeListTask =
                                    Wearable.getNodeClient(getApplicationContext()).getConnectedNodes();
                            try {
                                for (Node node : Tasks.await(nodeListTask)) {
                                    // When opening, the working file is the bare name. Otherwise
                                    // it is the local destination URI plus the name. It is set
                                    // before the request goes, so the reply finds it.
                                    if (open) {
                                        // Kept so the completion broadcast for the open can carry
                                        // the file.
                                        fileToOpen = file;
                                        SettingsUtil.INSTANCE.setWorkingFile(getApplicationContext(), file.getName());
                                    } else {
                                        SettingsUtil.INSTANCE.setWorkingFile(getApplicationContext(), localDirectory.getUri().toString() + "/" + file.getName());
                                    }
                                    // No listener is added for this request; the file-downloaded
                                    // broadcast is what moves the queue on.
                                    messageClient.sendMessage(node.getId(),
                                        getApplicationContext().getString(R.string.NAL_file_request_path), ByteHelper.BluetoothFileToBytes(file))
                                        .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            Cat.e(e.getMessage());
                                        }
                                    })
                                    .addOnSuccessListener(new OnSuccessListener<Integer>() {
                                        @Override
                                        public void onSuccess(Integer integer) {
                                            Cat.d("Successfully sent request for file");
                                        }
                                    });
                                }
                            } catch (ExecutionException | InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
            } else {
                NavFile file = (NavFile) currentFile;
                // Local entries are pasted straight into the current destination. For a cut,
                // paste removes the source itself once the copy is whole.
                NavFiles.paste(this, file, localDirectory, cut);
                // Local pastes finish before the next step, so a run of local entries is worked
                // through in one call chain.
                downloadFiles(files, cut, open);
            }
        } else if (!pending.isEmpty()) {
            Object[] rest = pending.pop();
            // Restores the destination the parent queue was using before the subfolder was
            // entered.
            localDirectory = (NavFile) rest[1];
            downloadFiles((ArrayList<Object>) rest[0], cut, open);
        } else {
            Cat.d("Finished downloading");
            // Unregistering first keeps a stray file-downloaded broadcast from restarting the
            // emptied queue.
            unregisterFileDownloadedReceiver();
            if (cutSources != null) {
                // A move ends once the sources are deleted on the watch.
                this.files = cutSources;
                cutSources = null;
                // Restarts progress for the deletion pass: with 3 sources the deletes report 33,
                // 66 and 100.
                initCounters();
                // deleteFiles finishes with a success broadcast, so the move completes only after
                // every source has been handled.
                deleteFiles(this.files);
            } else {
                sendActionCompleted(true);
            }
        }
    }

    /**
     * Deletes queue entries one at a time from the front. A remote entry is deleted by a request
     * with its full path, and the queue moves on when the watch replies on the deleted path or the
     * send fails; a local entry is removed recursively on the spot. An empty queue reports
     * success.
     */
    private void deleteFiles(ArrayList<Object> files) {
        if (files.size() > 0) {
            sendProgressUpdate(getPercentage());
            Object currentFile = files.get(0);
            files.remove(0);
            if (SelectedFiles.isBluetoothFile(currentFile)) {
                final BluetoothFile file = (BluetoothFile) currentFile;
                new Thread() {
                    @Override
                    public void run() {
                        final MessageClient messageClient = Wearable.getMessageClient(App.getAppContext());
                        Task<List<Node>> nodeListTask =
                                Wearable.getNodeClient(getApplicationContext()).getConnectedNodes();
                        try {
                            for (Node node : Tasks.await(nodeListTask)) {
                                final MessageClient.OnMessageReceivedListener listener = new MessageClient.OnMessageReceivedListener() {
                                    @Override
                                    public void onMessageReceived(MessageEvent messageEvent) {
                                        if (messageEvent.getPath().equals(getApplicationContext().getString(R.string.NAL_file_deleted_path))) {
                                            Cat.d("Got files deleted response");
                                            messageClient.removeListener(this);
                                            // Continues with the same list, whose head was already
                                            // removed, so the next entry follows.
                                            deleteFiles(files);
                                        }
                                    }
                                };
                                messageClient.addListener(listener);

                                messageClient.sendMessage(node.getId(), getApplicationContext().getString(R.string.NAL_delete_file_path), (file.getDirectory() + "/" + file.getName()).getBytes())
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                Cat.e(e.getMessage());
                                                messageClient.removeListener(listener);
                                                // A failed send still moves on to the next entry
                                                // after removing the listener, so the action ends
                                                // with success even if some deletions were not sent.
                                                deleteFiles(files);
                                            }
                                        })
                                        .addOnSuccessListener(new OnSuccessListener<Integer>() {
                                            @Override
                                            public void onSuccess(Integer integer) {
                                                Cat.d("Successfully sent delete request");
                                            }
                                        });
                            }
                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else {
                NavFiles.deleteRecursive(this, (NavFile) currentFile);
                // Local deletes recurse synchronously until a remote entry or the end of the queue
                // is reached.
                deleteFiles(files);
            }
        } else {
            sendActionCompleted(true);
        }
    }

    /**
     * Sends the folder path to each connected node and reports success once the watch replies on
     * the directory-created path. Progress is set to 100 at the start because there is a single
     * step. A failed send is only logged and no completion is broadcast.
     */
    private void createDirectory(final String directory) {
        sendProgressUpdate(100);
        new Thread() {
            @Override
            public void run() {
                final MessageClient messageClient = Wearable.getMessageClient(App.getAppContext());
                Task<List<Node>> nodeListTask =
                        Wearable.getNodeClient(getApplicationContext()).getConnectedNodes();
                try {
                    for (Node node : Tasks.await(nodeListTask)) {
                        messageClient.addListener(new MessageClient.OnMessageReceivedListener() {
                            @Override
                            public void onMessageReceived(MessageEvent messageEvent) {
                                if (messageEvent.getPath().equals(getApplicationContext().getString(R.string.NAL_directory_created_path))) {
                                    Cat.d("Got directory created");
                                    messageClient.removeListener(this);
                                    sendActionCompleted(true);
                                }
                            }
                        });

                        messageClient.sendMessage(node.getId(), getApplicationContext().getString(R.string.NAL_create_directory_path), directory.getBytes())
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        Cat.e(e.getMessage());
                                    }
                                })
                                .addOnSuccessListener(new OnSuccessListener<Integer>() {
                                    @Override
                                    public void onSuccess(Integer integer) {
                                        Cat.d("Successfully sent create directory request");
                                    }
                                });
                    }
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Same pattern as createDirectory: the path and new name are packed by
     * ByteHelper.RenameToBytes, and success is reported when the watch replies on the renamed
     * path. A failed send is only logged.
     */
    private void renameFile(final String path, final String newFileName) {
        Cat.d("Renaming file");
        sendProgressUpdate(100);
        new Thread() {
            @Override
            public void run() {
                final MessageClient messageClient = Wearable.getMessageClient(App.getAppContext());
                Task<List<Node>> nodeListTask =
                        Wearable.getNodeClient(getApplicationContext()).getConnectedNodes();
                try {
                    for (Node node : Tasks.await(nodeListTask)) {

                        messageClient.addListener(new MessageClient.OnMessageReceivedListener() {
                            @Override
                            public void onMessageReceived(MessageEvent messageEvent) {
                                if (messageEvent.getPath().equals(getApplicationContext().getString(R.string.NAL_renamed_file_path))) {
                                    Cat.d("Got directory created");
                                    messageClient.removeListener(this);
                                    sendActionCompleted(true);
                                }
                            }
                        });

                        messageClient.sendMessage(node.getId(), getApplicationContext().getString(R.string.NAL_rename_file_path), ByteHelper.RenameToBytes(path, newFileName))
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        Cat.e(e.getMessage());
                                    }
                                })
                                .addOnSuccessListener(new OnSuccessListener<Integer>() {
                                    @Override
                                    public void onSuccess(Integer integer) {
                                        Cat.d("Successfully sent rename request");
                                    }
                                });
                    }
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Returning null means the service can only be started with intents, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * files may be null, as on a failed request; success tells receivers whether to use it.
     */
    private void sendList(ArrayList<BluetoothFile> files, boolean success) {
        Intent broadcast = new Intent(BROADCAST_LIST);
        Cat.d("Sending files list");
        broadcast.putParcelableArrayListExtra(EXTRA_FILES, files);
        broadcast.putExtra(EXTRA_SUCCESS, success);
        sendBroadcast(broadcast);
    }

    /**
     * Shows progress on the notification when there is one and always broadcasts it. A value of
     * 100 is passed to the notification as -1, any other value as it is; the broadcast carries the
     * real percentage.
     */
    private void sendProgressUpdate(int percentage) {
        if (notificationHelper != null) {
            if (percentage == 100) {
                notificationHelper.show(-1);
            } else {
                notificationHelper.show(percentage);
            }
        }
        Intent broadcast = new Intent(BROADCAST_UPDATE);
        broadcast.putExtra(EXTRA_PROGRESS, percentage);
        sendBroadcast(broadcast);
        Cat.d("Sending progress " + percentage);
    }

    /**
     * Broadcasts the end of an action with its outcome. For an open the remote file is attached as
     * a single parcelable under EXTRA_FILES and cleared, so a later completion does not carry it.
     * Any notification is dismissed.
     */
    private void sendActionCompleted(boolean success) {
        Intent broadcast = new Intent(BROADCAST_COMPLETE);
        broadcast.putExtra(EXTRA_SUCCESS, success);
        if (fileToOpen != null) {
            broadcast.putExtra(EXTRA_FILES, fileToOpen);
            fileToOpen = null;
        }
        sendBroadcast(broadcast);
        Cat.d("Sending completed " + Thread.currentThread().getStackTrace()[3]);
        if (notificationHelper != null) {
            notificationHelper.dismiss();
        }

    }

    /**
     * Registering twice would deliver each broadcast twice and start two requests per downloaded
     * file, so the flag guards it.
     */
    private void registerFileDownloadedReceiver() {
        if (!fileDownloadedReceiverRegistered) {
            fileDownloadedReceiverRegistered = true;
            IntentFilter filter = new IntentFilter(BROADCAST_FILE_DOWNLOADED);
            registerReceiver(fileDownloadedReceiver, filter);
        }
    }

    /**
     * The flag keeps unregisterReceiver from being called on a receiver that is not registered,
     * which throws IllegalArgumentException.
     */
    private void unregisterFileDownloadedReceiver() {
        if (fileDownloadedReceiverRegistered) {
            fileDownloadedReceiverRegistered = false;
            unregisterReceiver(fileDownloadedReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the receiver if the service stops while a download or open is still waiting for
        // a file.
        unregisterFileDownloadedReceiver();
    }
}
