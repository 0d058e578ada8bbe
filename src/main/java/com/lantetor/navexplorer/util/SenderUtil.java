/*
 * Serves file requests arriving as byte messages from a connected node for a file explorer on
 * shared storage: listing folders, receiving and sending files, deleting, creating folders,
 * renaming, and copying or moving. Each handler decodes the message into a path, joins it to the
 * storage root, and uses isInside to check that the canonical result stays under that root before
 * touching anything. Answers go to every connected node as messages on a path taken from a string
 * resource, sent from a new thread because Tasks.await blocks. The workingDirectory field is state
 * shared between calls: list and changeWorkingDirectory set it, and createDirectory and copyOrCut
 * resolve against it, so one of the setters has to run before those two.
 */
package com.lantetor.navexplorer.util;

import android.net.Uri;
import android.os.Environment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.lantetor.navexplorer.R;
import com.lantetor.navexplorer.media.MediaUpdater;
import com.lantetor.navexplorerlibrary.App;
import com.lantetor.navexplorerlibrary.AssetHelper;
import com.lantetor.navexplorerlibrary.ByteHelper;
import com.lantetor.navexplorerlibrary.NavFile;
import com.lantetor.navexplorerlibrary.NavFiles;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.vrallev.android.cat.Cat;

public class SenderUtil {
    /**
     * Folder path relative to the storage root, as last set by list or changeWorkingDirectory; it
     * stays null until one of them runs.
     */
    private Uri workingDirectory;

    /**
     * Sends the contents of the requested folder, as encoded by ByteHelper.DirectoryToBytes, on
     * the list response path, and makes that folder the working directory.
     */
    public void list(byte[] message)
    {
        Uri directory = Uri.parse(ByteHelper.BytesToString(message));
        Cat.d("Got directory " + directory);
        // The path is joined to the root as plain text, so "/Download" gives "<root>/Download";
        // any ".." in it is resolved only by the canonical check that follows.
        final File directoryFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + String.valueOf(directory));
        if (!isInside(Environment.getExternalStorageDirectory().getAbsolutePath(), directoryFile)) {
            Cat.e("Rejected directory " + directory);
            // An empty listing answers, so the phone doesn't wait for ever.
            reply(R.string.NAL_list_response_path, new byte[0]);
            return;
        }
        // Set only after the check passes, so a rejected path leaves the previous working
        // directory in place.
        workingDirectory = directory;

        // Tasks.await must not run on the main thread, so the node query and the sends happen on a
        // new thread.
        Thread replyThread = new Thread(){
            @Override
            public void run()
            {
                MessageClient messageClient = Wearable.getMessageClient(App.getAppContext());
                Task<List<Node>> nodeListTask = Wearable.getNodeClient(App.getAppContext()).getConnectedNodes();
                try
                {
                    List<Node> nodes = Tasks.await(nodeListTask);
                    for (Node node : nodes)
                    {
                        // Each connected node gets its own copy of the listing; with no connected
                        // nodes nothing is sent.
                        Task<Integer> sendMessageTask = messageClient.sendMessage(node.getId(), App.getAppContext().getString(R.string.NAL_list_response_path), ByteHelper.DirectoryToBytes(App.getAppContext(), NavFile.fromFile(directoryFile)));
                        sendMessageTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // A failed send is only logged and is not retried.
                                Cat.e(e.getMessage());
                            }
                        }).addOnSuccessListener(new OnSuccessListener<Integer>() {
                            @Override
                            public void onSuccess(Integer integer) {
                                Cat.d("Successfully sent message");
                            }
                        });
                    }
                }
                catch (ExecutionException | InterruptedException e) {
                    // A failed or interrupted node query ends the reply with only a stack trace,
                    // so no node hears back.
                    e.printStackTrace();
                }
            }
        };
        replyThread.start();
    }

    /**
     * Stores the decoded path with no check; createDirectory and copyOrCut check the joined result
     * themselves before they use it.
     */
    public void changeWorkingDirectory(byte[] message)
    {
        Uri directory = Uri.parse(ByteHelper.BytesToString(message));

        workingDirectory = directory;

        Cat.d("Working file changed to " + workingDirectory);
    }

    /**
     * Writes the asset's bytes to the given path under the storage root, tells the media scanner,
     * and confirms with an empty message on the file-received path. A null path does nothing and
     * sends no reply.
     */
    public void receiveFile(Asset asset, String filenameAndPath)
    {
        if(filenameAndPath != null) {
            // create file
            if (!filenameAndPath.contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                // The root is added only when the path doesn't already contain it, so
                // "/Music/a.mp3" and "<root>/Music/a.mp3" end up at the same file.
                filenameAndPath = Environment.getExternalStorageDirectory().getAbsolutePath() + filenameAndPath;
            }
            // The check runs on the path part of the parsed Uri, which has its percent escapes
            // decoded.
            File targetFile = new File(String.valueOf(Uri.parse(filenameAndPath).getPath()));
            if (!isInside(Environment.getExternalStorageDirectory().getAbsolutePath(), targetFile)) {
                Cat.e("Rejected file " + filenameAndPath);
                reply(R.string.NAL_file_received_path, null);
                return;
            }
            // The file is created from the same parsed Uri that passed the check.
            NavFile newFile = NavFile.fromSingleUri(App.getAppContext(), Uri.parse(filenameAndPath));
            AssetHelper.CreateFileFromAsset(asset, App.getAppContext(), newFile);
            MediaUpdater.notifyFileCreated(newFile.getFile().getAbsolutePath());

            Thread replyThread = new Thread(){
                @Override public void run()
                {
                    // send message back
                    MessageClient messageClient = Wearable.getMessageClient(App.getAppContext());
                    Task<List<Node>> nodeListTask = Wearable.getNodeClient(App.getAppContext()).getConnectedNodes();
                    try
                    {
                        List<Node> nodes = Tasks.await(nodeListTask);
                        for (Node node : nodes)
                        {
                            // A null payload means the message path alone tells the node the file
                            // arrived.
                            Task<Integer> sendMessageTask = messageClient.sendMessage(node.getId(), App.getAppContext().getString(R.string.NAL_file_received_path), null);
                            sendMessageTask.addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    Cat.e(e.getMessage());
                                }
                            }).addOnSuccessListener(new OnSuccessListener<Integer>() {
                                @Override
                                public void onSuccess(Integer integer) {
                                    Cat.d("Successfully sent file received confirmation");
                                }
                            });
                        }
                    }
                    catch (ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };
            replyThread.start();
        }
    }

    /**
     * Deletes the file or folder at the message's path under the root, tells the media scanner,
     * and confirms on the file-deleted path. A rejected path gets the same empty reply, so the
     * phone stops waiting either way.
     */
    public void deleteFile(byte[] message)
    {
        NavFile deletedFile = null;
        String path = ByteHelper.BytesToString(message);
        Cat.d("Got path " + path);

        // NavFiles.getExternalDirectory() is used as the base here and in the other handlers,
        // while list and receiveFile use Environment's storage directory.
        File file = new File(NavFiles.getExternalDirectory() + path);
        if (!isInside(String.valueOf(NavFiles.getExternalDirectory()), file)) {
            Cat.e("Rejected path " + path);
            reply(R.string.NAL_file_deleted_path, null);
            return;
        }

        // delete files
        deletedFile = NavFile.fromFile(file);
        // Removes a folder together with everything inside it.
        NavFiles.deleteRecursive(App.getAppContext(), deletedFile);
        MediaUpdater.notifyFileDeleted(file.getAbsolutePath());

        Thread replyThread = new Thread(){
            @Override public void run()
            {
                // send message back
                MessageClient messageClient = Wearable.getMessageClient(App.getAppContext());
                Task<List<Node>> nodeListTask = Wearable.getNodeClient(App.getAppContext()).getConnectedNodes();
                try
                {
                    List<Node> nodes = Tasks.await(nodeListTask);
                    for (Node node : nodes)
                    {
                        Task<Integer> sendMessageTask = messageClient.sendMessage(node.getId(), App.getAppContext().getString(R.string.NAL_file_deleted_path), null);
                        sendMessageTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Cat.e(e.getMessage());
                            }
                        }).addOnSuccessListener(new OnSuccessListener<Integer>() {
                            @Override
                            public void onSuccess(Integer integer) {
                                Cat.d("Successfully sent deleted confirmation");
                            }
                        });
                    }
                }
                catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        replyThread.start();
    }

    /**
     * Creates the named folder, with any missing parents, inside the working directory: a working
     * directory of "/Music" and a message of "Live" give "<root>/Music/Live".
     */
    public void createDirectory(byte[] message)
    {
        String path = ByteHelper.BytesToString(message);
        Cat.d("Got path " + path);

        Cat.d("Working directory " + workingDirectory);
        File newDirectory = new File(NavFiles.getExternalDirectory() + workingDirectory + "/" + path);
        if (!isInside(String.valueOf(NavFiles.getExternalDirectory()), newDirectory)) {
            Cat.e("Rejected path " + path);
            reply(R.string.NAL_directory_created_path, null);
            return;
        }
        // mkdirs returns false both on failure and when the folder already exists; the result is
        // only logged, and the reply is sent either way.
        boolean success = newDirectory.mkdirs();

        Cat.d("Directory created " + (NavFiles.getExternalDirectory() + workingDirectory + "/" + path) + " " + success);

        Thread replyThread = new Thread(){
            @Override public void run()
            {
                // send message back
                MessageClient messageClient = Wearable.getMessageClient(App.getAppContext());
                Task<List<Node>> nodeListTask = Wearable.getNodeClient(App.getAppContext()).getConnectedNodes();
                try
                {
                    List<Node> nodes = Tasks.await(nodeListTask);
                    for (Node node : nodes)
                    {
                        Task<Integer> sendMessageTask = messageClient.sendMessage(node.getId(), App.getAppContext().getString(R.string.NAL_directory_created_path), null);
                        sendMessageTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Cat.e(e.getMessage());
                            }
                        }).addOnSuccessListener(new OnSuccessListener<Integer>() {
                            @Override
                            public void onSuccess(Integer integer) {
                                Cat.d("Successfully sent deleted confirmation");
                            }
                        });
                    }
                }
                catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        replyThread.start();
    }

    /**
     * BytesToRename yields the old path relative to the root, then the new name; the target stays
     * in the same folder.
     */
    public void renameFile(byte[] message)
    {
        String[] renameArray = ByteHelper.BytesToRename(message);

        File file = new File(NavFiles.getExternalDirectory() + renameArray[0]);
        // lastIndexOf("/") + 1 keeps the trailing slash: ["/Music/a.mp3", "b.mp3"] gives "/Music/"
        // + "b.mp3". A path without a slash gives index 0, so only the new name is used.
        File targetFile = new File(NavFiles.getExternalDirectory() + renameArray[0].substring(0, renameArray[0].lastIndexOf("/") + 1) + renameArray[1]);
        // Both ends are checked, because a name such as "../x" could otherwise move the file out
        // of its folder.
        if (!isInside(String.valueOf(NavFiles.getExternalDirectory()), file)
                || !isInside(String.valueOf(NavFiles.getExternalDirectory()), targetFile)) {
            Cat.e("Rejected rename of " + renameArray[0]);
            reply(R.string.NAL_renamed_file_path, null);
            return;
        }

        Cat.d("Renaming " + file.getAbsolutePath() + " to " + targetFile.getAbsolutePath());

        // renameTo reports failure by returning false instead of throwing; the reply below is sent
        // whatever the result.
        boolean success = file.renameTo(targetFile);

        Cat.d("Renamed file " + success);

        Thread replyThread = new Thread(){
            @Override public void run()
            {
                // send message back
                MessageClient messageClient = Wearable.getMessageClient(App.getAppContext());
                Task<List<Node>> nodeListTask = Wearable.getNodeClient(App.getAppContext()).getConnectedNodes();
                try
                {
                    List<Node> nodes = Tasks.await(nodeListTask);
                    for (Node node : nodes)
                    {
                        Task<Integer> sendMessageTask = messageClient.sendMessage(node.getId(), App.getAppContext().getString(R.string.NAL_renamed_file_path), null);
                        sendMessageTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Cat.e(e.getMessage());
                            }
                        }).addOnSuccessListener(new OnSuccessListener<Integer>() {
                            @Override
                            public void onSuccess(Integer integer) {
                                Cat.d("Successfully sent renamed confirmation");
                            }
                        });
                    }
                }
                catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        replyThread.start();
    }

    /**
     * Sends the file's contents as an Asset on the data layer under "/mobile_file" rather than as
     * a message; a rejected path is logged and gets no answer.
     */
    public void sendFile(byte[] message)
    {
        String path = ByteHelper.BytesToString(message);
        Cat.d("Sending file " + path);

        File sourceFile = new File(NavFiles.getExternalDirectory() + path);
        if (!isInside(String.valueOf(NavFiles.getExternalDirectory()), sourceFile)) {
            Cat.e("Rejected path " + path);
            return;
        }

        final Asset asset = AssetHelper.CreateAssetFromFile(App.getAppContext(), NavFile.fromFile(sourceFile));

        // Create a DataMap object and send it to the data layer
        PutDataMapRequest dataMap = PutDataMapRequest.create("/mobile_file");
        dataMap.getDataMap().putAsset("mobile_file", asset);
        // The timestamp makes every put differ from the last, so the data layer treats it as a
        // change and delivers it even when the same file is sent twice.
        dataMap.getDataMap().putLong("Time", System.currentTimeMillis());
        PutDataRequest request = dataMap.asPutDataRequest();
        // Urgent requests are delivered right away instead of being batched.
        request.setUrgent();
        DataClient dataClient = Wearable.getDataClient(App.getAppContext());
        dataClient.putDataItem(request).addOnSuccessListener(new OnSuccessListener<DataItem>() {
            @Override
            public void onSuccess(DataItem dataItem) {
                Cat.d("Successfully sent file");
            }
        });
    }

    public void copyFile(byte[] message)
    {
        copyOrCut(message, false);
    }

    /**
     * The flag selects a move instead of a copy and picks the matching reply path.
     */
    public void cutFile(byte[] message)
    {
        copyOrCut(message, true);
    }

    /**
     * Copies or moves the file or folder at the message's path to the working file that the phone
     * set before it, replacing what is there, and answers once done.
     */
    private void copyOrCut(byte[] message, boolean cut)
    {
        String path = ByteHelper.BytesToString(message);
        // The same reply path serves success, failure and rejection.
        int answer = cut ? R.string.NAL_cut_complete_path : R.string.NAL_copied_file_path;
        File source = new File(NavFiles.getExternalDirectory() + path);
        // With a null working directory the join gives "<root>null", so the null test in the
        // condition is what rejects that case.
        File target = new File(NavFiles.getExternalDirectory() + workingDirectory);
        if (workingDirectory == null || !isInside(NavFiles.getExternalDirectory(), source)
                || !isInside(NavFiles.getExternalDirectory(), target)) {
            Cat.e("Rejected copy of " + path);
            reply(answer, null);
            return;
        }
        try
        {
            // Source and target with the same canonical path are skipped; otherwise a cut would
            // copy the file onto itself and then delete it.
            if (!source.getCanonicalPath().equals(target.getCanonicalPath()))
            {
                // copyDirectory puts the folder's contents into target itself, not into a
                // subfolder named after the source.
                if (source.isDirectory())
                    FileUtils.copyDirectory(source, target);
                else
                    FileUtils.copyFile(source, target);
                if (cut)
                {
                    // Reached only when the copy returned without an exception, so the source is
                    // never deleted after a failed copy.
                    FileUtils.forceDelete(source);
                    MediaUpdater.notifyFileDeleted(source.getAbsolutePath());
                }
                MediaUpdater.notifyFileCreated(target.getAbsolutePath());
            }
        }
        catch (IOException e)
        {
            // An IOException skips the rest of the block and is only logged; the reply below is
            // still sent.
            e.printStackTrace();
        }
        reply(answer, null);
    }

    /** Sends a message on this path to the connected nodes, off the calling thread. */
    private static void reply(final int pathId, final byte[] data)
    {
        // Fire and forget: no listeners are attached, and a null data array sends the path alone.
        new Thread(){
            @Override public void run()
            {
                MessageClient messageClient = Wearable.getMessageClient(App.getAppContext());
                try
                {
                    for (Node node : Tasks.await(Wearable.getNodeClient(App.getAppContext()).getConnectedNodes()))
                    {
                        messageClient.sendMessage(node.getId(), App.getAppContext().getString(pathId), data);
                    }
                }
                catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Canonical paths resolve ".", ".." and symbolic links before the comparison. The base itself
     * is accepted, and the separator suffix stops "/sdcard0" from matching a base of "/sdcard".
     * For example, "<root>/../1/x" resolves outside the root and is rejected. An IOException makes
     * the answer false, so a path that can't be resolved is refused.
     */
    private static boolean isInside(String base, File file)
    {
        try {
            String basePath = new File(base).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

}
