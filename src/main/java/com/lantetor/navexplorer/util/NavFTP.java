package com.lantetor.navexplorer.util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.lantetor.navexplorer.adapter.MobileFileAdapter;
import com.lantetor.navexplorer.adapter.WearFileAdapter;
import com.lantetor.navexplorer.model.SelectedFiles;
import com.lantetor.navexplorer.service.FsService;
import com.lantetor.navexplorerlibrary.App;
import com.lantetor.navexplorerlibrary.NavFile;
import com.lantetor.navexplorerlibrary.NavFiles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import net.vrallev.android.cat.Cat;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;

public class NavFTP {

    /**
     * Starts the connection to the FTP server on the host param. Once the connection has been
     * established, this will return a FTPClient otherwise returning null.
     *
     * @param host the host to open a connection to
     * @return FTPClient an open FTPClient for the connection
     */
    public static FTPClient startConnection (String host) {
        return ftpConnect(host);
    }

    /**
     * Connects on port 2122 rather than the FTP default 21, then logs in anonymously. Any failure
     * is logged and yields null, so callers must check the result.
     */
    private static FTPClient ftpConnect (String host) {
        FTPClient ftp = null;

        try {

            ftp = new FTPClient();
            ftp.connect(InetAddress.getByName(host), FsService.PORT);
            // Transfer buffer of 1024000 bytes.
            ftp.setBufferSize(1024000);
            ftp.setCharset(Charset.forName("UTF-8"));
            int reply = ftp.getReplyCode();

            // Checking code returned by FTP server to see if the connection is successful,
            // if yes, we login anonymously
            if (FTPReply.isPositiveCompletion(reply)) {
                // In passive mode the client opens each data connection to the server.
                ftp.enterLocalPassiveMode();
                // Anonymous login with an empty password. A refused login falls through to the
                // null return.
                if(ftp.login("anonymous", "")) {
                    // Binary mode keeps file bytes unaltered by line-ending translation; the
                    // server takes it once logged in.
                    ftp.setFileType(FTP.BINARY_FILE_TYPE);
                    return ftp;
                }
            }
        } catch (UnknownHostException e) {
            Cat.e("Unknown Host");
            e.printStackTrace();
        } catch (IOException e) {
            Cat.e("IO Exception");
            e.printStackTrace();
        }
        // A refused or failed connection is closed before giving up.
        if (ftp != null && ftp.isConnected()) {
            try {
                ftp.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Accepts only a single path component. It rejects null, empty, "." and "..", and any name
     * containing '/' or the platform separator, so joining the name onto a local directory stays
     * inside that directory.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }

    /**
     * Transfers Files from the mobile device to the server.
     *
     * @param ftpClient     An open FTPClient for transfer
     * @param selectedFiles A list of the selected Files that we are transferring
     * @param progressBar   A circular progress bar to show the transfer progress
     * @param move          Are we moving or copying
     */
    public static void TransferFilesToServer(final FTPClient ftpClient, ArrayList<Object> selectedFiles,
                                             final CircularProgressBar progressBar, boolean move,
                                             final MobileFileAdapter mobileFileAdapter,
                                             final WearFileAdapter wearFileAdapter, final Activity activity) {
        // Each item is worth 100 points. With 3 items the total is 300, so item index 1 at 50%
        // reports (50 + 100) / 300 * 100 = 50 overall.
        final int totalPercent = selectedFiles.size() * 100;

        for (int i = 0; i < selectedFiles.size(); i++) {
            if (SelectedFiles.isFile(selectedFiles.get(i))) {
                final NavFile file = (NavFile) selectedFiles.get(i);
                final String remote = file.getName();
                final int index = i;

                // FTPClient holds one listener, so it is replaced for each item. The file and
                // index are captured so progress refers to this item.
                ftpClient.setCopyStreamListener(new CopyStreamAdapter() {
                    @Override
                    public void bytesTransferred(long totalBytesTransferred,
                                                 int bytesTransferred, long streamSize) {
                        // The division is done on longs and truncated before becoming a float. For
                        // example, 512 of 1024 bytes gives 50.
                        final float progress = (totalBytesTransferred * 100) / file.length();
                        final int overallProgress = (int) (((progress + (index * 100)) / (float) totalPercent) * 100);
                        Cat.d("Progress" + progress);
                        Cat.d("Overall Progress" + overallProgress);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgressWithAnimation(overallProgress);
                            }
                        });
                    }
                });

                boolean success = false;
                InputStream inputStream = null;

                try {
                    inputStream = App.getAppContext().getContentResolver().openInputStream(file.getParsedUri());
                    // Uploads under the local file name into the server's current working
                    // directory.
                    success = ftpClient.storeFile(remote, inputStream);
                    Cat.d("Sent file " + remote);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(inputStream);
                }

                // A false result or an exception skips the move step, so a local file is deleted
                // only after the server reports a successful store.
                if (!success) {
                    Cat.e("Couldn't transfer file " + remote);
                    continue;
                }

                if (move) {
                    NavFiles.deleteRecursive(App.getAppContext(), file);
                    mobileFileAdapter.updateFiles();
                }
            } else {
                // Any item that is not a local file is treated as an FTPFile. The whole file is
                // buffered in memory and then stored under the same name in the folder shown.
                FTPFile file = (FTPFile) selectedFiles.get(i);
                final int index = i;
                ftpClient.setCopyStreamListener(new CopyStreamAdapter() {
                    @Override
                    public void bytesTransferred(long totalBytesTransferred,
                                                 int bytesTransferred, long streamSize) {
                        final float progress = (totalBytesTransferred * 100) / file.getSize();
                        final int overallProgress = (int) (((progress + (index * 100)) / (float) totalPercent) * 100);
                        Cat.d("Progress" + progress);
                        Cat.d("Overall Progress" + overallProgress);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgressWithAnimation(overallProgress);
                            }
                        });
                    }
                });

                String remote = file.getName();
                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();

                try {
                    // Read from the file's own folder; in the folder shown it stays as it is.
                    String target = ftpClient.printWorkingDirectory();
                    String source = file instanceof com.lantetor.navexplorerlibrary.NavFTP
                            ? ((com.lantetor.navexplorerlibrary.NavFTP) file).getDirectory() : target;
                    if (source.equals(target)) {
                        continue;
                    }
                    boolean received = ftpClient.changeWorkingDirectory(source)
                            && ftpClient.retrieveFile(remote, bytesOut);
                    ftpClient.changeWorkingDirectory(target);
                    ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytesOut.toByteArray());
                    boolean stored = received && ftpClient.storeFile(remote, bytesIn);

                    if (move && stored) {
                        // Deleted on this thread once stored, so no other task shares the client.
                        ftpClient.deleteFile(source + "/" + remote);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The server listing is refreshed once, after all items.
        wearFileAdapter.updateDirectoryContents();
    }

    /**
     * Transfers all selected files from the server to the device.
     *
     * @param ftpClient     An open FTPClient for transfer
     * @param selectedFiles A list of the selected Files that we are transferring
     * @param progressBar   A circular progress bar to show the transfer progress
     * @param move          Are we moving or copying
     * @param mobileAdapter The mobile files adapter
     * @param wearAdapter   The server files adapter
     */
    public static void DownloadFilesFromServer(final FTPClient ftpClient, ArrayList<Object> selectedFiles,
                                               final CircularProgressBar progressBar, boolean move, MobileFileAdapter mobileAdapter,
                                               final WearFileAdapter wearAdapter, final Activity activity, SelectedFiles selected) {
        final int totalPercent = selectedFiles.size() * 100;
        for (int i = 0; i < selectedFiles.size(); i++) {
            if (SelectedFiles.isFTPFile(selectedFiles.get(i))) {

                final FTPFile file = (FTPFile) selectedFiles.get(i);
                String remote = file.getName();
                // Names that are not a single plain component are skipped, so a server listing
                // cannot direct writes outside the current local directory.
                if (!isPlainFileName(remote)) {
                    Cat.e("Couldn't transfer file " + remote);
                    continue;
                }
                // The target is whichever directory the mobile list shows when this item is
                // reached.
                NavFile directory = mobileAdapter.getCurrentDirectory();
                final int index = i;
                ftpClient.setCopyStreamListener(new CopyStreamAdapter() {
                    @Override
                    public void bytesTransferred(long totalBytesTransferred,
                                                 int bytesTransferred, long streamSize) {
                        final float progress = (totalBytesTransferred * 100) / file.getSize();
                        final int overallProgress = (int) (((progress + (index * 100)) / (float) totalPercent) * 100);
                        Cat.d("Progress" + progress);
                        Cat.d("Overall percent " + overallProgress);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgressWithAnimation(overallProgress);
                            }
                        });
                    }
                });

                try {
                    OutputStream outputStream = new FileOutputStream(new File(directory.getFile(), remote));
                    boolean received;
                    try {
                        received = ftpClient.retrieveFile(remote, outputStream);
                    } finally {
                        outputStream.close();
                    }
                    // Deleted on this thread once it has arrived, so no other task shares the client.
                    if (move && received) {
                        ftpClient.deleteFile(remote);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else {
                // Local items advance the bar in whole-item steps. With 4 items, the second
                // reports (1 + 1) * 100 / 4 = 50.
                final int overallProgress = (i + 1) * 100 / selectedFiles.size();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgressWithAnimation(overallProgress);
                    }
                });
                // Local items are pasted into the current mobile directory, and moved rather than
                // copied when move is set.
                NavFiles.paste(App.getAppContext(), (NavFile) selectedFiles.get(i), mobileAdapter.getCurrentDirectory(), move);
            }
        }

        // Clears the caller's selection list, then refreshes both lists and the selection menu.
        selectedFiles.clear();
        mobileAdapter.updateFiles();
        wearAdapter.updateDirectoryContents();
        selected.updateMenu();
    }

    /**
     * Returns a File from the server that we are transferring back to the device.
     *
     * @param ftpClient     An open FTPClient for transfer
     * @param file          The file we are transferring
     * @param progressBar   A circular progress bar to show updates
     * @param path          The local path to save the file to.
     * @return The local File that was transferred.
     */
    public static File GetFileFromServer(final FTPClient ftpClient, final FTPFile file, final CircularProgressBar progressBar, String path, final Context context) {
        // Downloads a single file into path while reporting progress. Returns null for a rejected
        // name, an error or a failed transfer.
        final String remote = file.getName();
        if (!isPlainFileName(remote)) {
            Cat.e("Couldn't transfer file " + remote);
            return null;
        }
        FileOutputStream outputStream;
        try {
            ftpClient.setCopyStreamListener(new CopyStreamAdapter() {
                @Override
                public void bytesTransferred(long totalBytesTransferred,
                                             int bytesTransferred, long streamSize) {
                    // Progress is a whole percentage. For example, 300 of 1200 bytes gives 25.
                    final int progress = (int) ((totalBytesTransferred * 100) / file.getSize());
                    Cat.d("Progress" + progress);
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgressWithAnimation(progress);
                        }
                    });
                }
            });
            outputStream = new FileOutputStream(path + "/" + remote);
            boolean received;
            try {
                received = ftpClient.retrieveFile(remote, outputStream);
            } finally {
                outputStream.close();
            }
            // A failed or broken transfer returns null, as an error does.
            return received ? new File(path + "/" + remote) : null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes file from the server
     *
     * @param ftpClient    An open FTPClient for transfer
     * @param file         The file we are deleting from the server
     * @param wearAdapter  The adapter that we are using to see the server files
     */
    public static void DeleteFile(FTPClient ftpClient, FTPFile file, WearFileAdapter wearAdapter, CircularProgressBar progressBar, Context context) {
        // Deletes by name relative to the server's current directory, off the UI thread.
        new DeleteTask(ftpClient, wearAdapter, progressBar, context).execute(file.getName());
    }

    /**
     * The adapter, progress bar and context are held weakly so a pending delete does not keep them
     * alive. The client is held strongly because the delete needs it.
     */
    private static class DeleteTask extends AsyncTask<String, String, String> {
        FTPClient ftpClient;
        WeakReference<WearFileAdapter> wearFileAdapterWeakReference;
        WeakReference<CircularProgressBar> circularProgressBarWeakReference;
        WeakReference<Context> contextWeakReference;

        private DeleteTask(FTPClient ftpClient, WearFileAdapter wearFileAdapter, CircularProgressBar progressBar, Context context) {
            this.ftpClient = ftpClient;
            this.wearFileAdapterWeakReference = new WeakReference<WearFileAdapter>(wearFileAdapter);
            this.circularProgressBarWeakReference = new WeakReference<CircularProgressBar>(progressBar);
            this.contextWeakReference = new WeakReference<Context>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... remote) {
            try {
                final Context context = contextWeakReference.get();
                final CircularProgressBar progressBar = circularProgressBarWeakReference.get();

                // The bar is updated only while both the context and the bar are still reachable.
                // The context must be an Activity for the cast.
                if(context != null && progressBar != null) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgressWithAnimation(100);
                            }
                        });
                    }

                    // The result of deleteFile is ignored, and the listing is refreshed either
                    // way.
                    ftpClient.deleteFile(remote[0]);
                } catch (IOException e){
                    e.printStackTrace();
                }

                return null;
            }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // If the adapter has been collected, the refresh is skipped.
            WearFileAdapter wearFileAdapter = wearFileAdapterWeakReference.get();
            if(wearFileAdapter != null)
                wearFileAdapter.updateDirectoryContents();
        }
    }


}
