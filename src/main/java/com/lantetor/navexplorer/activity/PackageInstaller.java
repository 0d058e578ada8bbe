/*
 * Installs an APK through a root shell. The activity reads a file path from the intent that
 * launched it and hands it to a background task. The task copies the file into /data/local/tmp and
 * then runs pm install -r on the copy. It waits on a latch until both shell commands have ended
 * and reports success only when both exit codes are zero. The activity then shows a toast and
 * closes itself.
 */
package com.lantetor.navexplorer.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.CommandCapture;
import com.lantetor.navexplorer.R;
import com.lantetor.navexplorerlibrary.App;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;

import net.vrallev.android.cat.Cat;

public class PackageInstaller extends WearableActivity {
    /**
     * Intent extra holding the full path of the APK to install; onCreate passes it unchanged as
     * the task's only argument.
     */
    public static final String EXTRA_DIRECTORY = "com.lantetor.navexplorer.extra_directory";

    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_installer);
        mTextView = findViewById(R.id.text);

        Intent installIntent = getIntent();
        String apkDirectory = installIntent.getStringExtra(EXTRA_DIRECTORY);

        // The thread pool executor lets this task start without queuing behind other AsyncTasks on
        // the default serial executor.
        new InstallAppTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apkDirectory);

        // Enables Always-on
        setAmbientEnabled();
    }

    /**
     * Runs on the main thread from onPostExecute; either outcome ends the activity after the
     * toast.
     */
    private void finishedCommands(boolean success){
        if(success){
            Toast.makeText(App.getAppContext(), "App was successfully installed", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(App.getAppContext(), "App install failed", Toast.LENGTH_SHORT).show();
        }

        finish();
    }

    private static class InstallAppTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Weak so a pending task does not keep a finished activity alive; onPostExecute skips the
         * callback once it has been cleared.
         */
        WeakReference<PackageInstaller> packageInstallerWeakReference;

        private InstallAppTask(PackageInstaller installerInstance){
            packageInstallerWeakReference = new WeakReference<PackageInstaller>(installerInstance);
        }

        // Wraps a value in single quotes so the shell treats it as one literal argument
        private static String shellQuote(String value) {
            // Example: a'b becomes 'a'\''b', which closes the quote, adds an escaped quote and
            // reopens the quote.
            return "'" + value.replace("'", "'\\''") + "'";
        }

        @Override
        protected Boolean doInBackground(String... apkToInstall) {
            String copyCommand = "cp -r " + shellQuote(String.valueOf(apkToInstall[0])) + " /data/local/tmp/";
            // Each command's exit code, by id; a command that ends without one keeps -1.
            final int[] exitCodes = {-1, -1};
            // Counts down once per command, from either callback, so await returns only after both
            // commands have ended.
            final CountDownLatch ended = new CountDownLatch(2);
            // Both commands record their exit code and count themselves as ended.
            class ExitCodeCapture extends CommandCapture {
                ExitCodeCapture(int id, String command) {
                    super(id, command);
                }

                @Override
                public void commandCompleted(int id, int exitCode) {
                    // The command id doubles as the index into exitCodes, so the two ids must stay
                    // 0 and 1.
                    exitCodes[id] = exitCode;
                    ended.countDown();
                }

                @Override
                public void commandTerminated(int id, String reason) {
                    ended.countDown();
                }
            }
            CommandCapture copyApk = new ExitCodeCapture(0, copyCommand);

            try {
                RootTools.isRootAvailable();
                Cat.d("Running command " + copyCommand);
                RootTools.getShell(true, 60000).add(copyApk);
                // Keeps the name from the last slash on, slash included: /sdcard/app.apk becomes
                // /data/local/tmp/app.apk, the file the copy command produces.
                String installAppCommand = "pm install -r " + shellQuote("/data/local/tmp" + apkToInstall[0].substring(apkToInstall[0].lastIndexOf("/")));
                Cat.d("Command string " + installAppCommand);
                CommandCapture installApk = new ExitCodeCapture(1, installAppCommand);
                RootTools.getShell(true, 60000).add(installApk);
                // Blocks this worker thread, not the UI, until both commands have reported
                // completion or termination.
                ended.await();
            } catch (IOException | TimeoutException | RootDeniedException | InterruptedException e) {
                // Any shell, timeout, root or interrupt failure counts as a failed install.
                e.printStackTrace();
                return false;
            }

            // True means both commands ran in the root shell and succeeded.
            return exitCodes[0] == 0 && exitCodes[1] == 0;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Null when the activity has already been collected, in which case no toast is shown.
            PackageInstaller installer = packageInstallerWeakReference.get();
            if(installer != null){
                installer.finishedCommands(success);
            }
        }
    }
}
