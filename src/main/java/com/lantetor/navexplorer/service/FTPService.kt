/*
 * Runs FTP actions as an Android Service. Each intent action starts an AsyncTask that works on one
 * FTPClient shared through the companion object. ACTION_CONNECT has to succeed first: Connect
 * builds the client and stores it in `client`, and most other actions do nothing while it is null.
 * Tasks keep the service through a WeakReference and call back on the main thread. They report
 * progress as BROADCAST_UPDATE, with -1 sent before work starts, and results as
 * BROADCAST_COMPLETE, while listings go out as BROADCAST_FILES with the working directory added.
 * Transfer tasks turn byte counts from the client's copy stream listener into a percentage of a
 * total that getTotalSize computes before the loop starts.
 */
package com.lantetor.navexplorer.service

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.IBinder
import android.widget.Toast
import com.google.android.gms.wearable.Wearable
import com.lantetor.navexplorer.R
import com.lantetor.navexplorer.model.SelectedFiles
import com.lantetor.navexplorer.util.NotificationHelper
import com.lantetor.navexplorerlibrary.App
import com.lantetor.navexplorerlibrary.NavFTP
import com.lantetor.navexplorerlibrary.NavFile
import com.lantetor.navexplorerlibrary.NavFiles
import net.vrallev.android.cat.Cat
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPReply
import org.apache.commons.net.io.CopyStreamAdapter
import org.apache.commons.net.io.CopyStreamEvent
import org.apache.commons.net.io.CopyStreamListener
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.util.Arrays
import java.util.concurrent.TimeUnit

/**
 * Runs FTP actions in the background and reports progress and results through broadcasts.
 */
class FTPService : Service() {

    /**
     * Holds the last delete, create, upload, download, open or rename task, and ACTION_CANCEL
     * cancels only this one. List and connect tasks are never stored here, so they cannot be
     * cancelled.
     */
    private var asyncTask: AsyncTask<*, *, *>? = null
    /**
     * Set for upload, download and open so that progress also shows in a notification. Every
     * action that resets it, such as list, delete, create, connect or rename, clears it to null,
     * so a later sendProgressUpdate only broadcasts.
     */
    private var notificationHelper: NotificationHelper? = null

    /**
     * Each branch starts at most one task and returns at once. The service's return value is
     * always whatever the base Service gives.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An intent with no action starts nothing and is handed straight to the base class.
        if (intent == null || intent.action == null) {
            return super.onStartCommand(intent, flags, startId)
        }
        when (intent.action) {
            ACTION_LIST -> if (client != null) {
                notificationHelper = null
                val dir = intent.getStringExtra(EXTRA_DIRECTORY)
                ListFiles(this).execute(dir)
            }
            ACTION_DELETE -> {
                // The list may mix remote NavFTP and local NavFile entries, and Delete checks the
                // type of each one.
                val files = intent.getSerializableExtra(EXTRA_FILES) as ArrayList<*>
                if (client != null) {
                    notificationHelper = null
                    Cat.d("Got delete intent")

                    asyncTask = Delete(this).execute(files)
                }
            }
            ACTION_CREATE -> if (client != null) {
                notificationHelper = null
                val name = intent.getStringExtra(EXTRA_NAME)
                asyncTask = CreateFolder(this).execute(name)
                Cat.d("Got create intent")
            }
            ACTION_UPLOAD -> {
                val localFiles = intent.getSerializableExtra(EXTRA_FILES) as ArrayList<*>
                if (client != null) {
                    // Uploads show a notification, so sendProgressUpdate also updates it while the
                    // transfer runs.
                    notificationHelper = NotificationHelper(this, R.drawable.ic_content_copy_white_24dp, resources.getString(R.string.transferring_files))
                    val cut = intent.getBooleanExtra(EXTRA_CUT, false)
                    asyncTask = Upload(this, cut).execute(localFiles)
                }
            }
            ACTION_DOWNLOAD -> {
                val downloadFiles = intent.getSerializableExtra(EXTRA_FILES) as ArrayList<*>
                if (client != null) {
                    notificationHelper = NotificationHelper(this, R.drawable.ic_content_copy_white_24dp, resources.getString(R.string.transferring_files))
                    val cut = intent.getBooleanExtra(EXTRA_CUT, false)
                    // For downloads EXTRA_DIRECTORY holds a local destination URI string, not a
                    // remote path. If the extra is missing or fromSingleUri gives null, no
                    // download starts, though the notification helper has already been set.
                    val dir = if (intent.getStringExtra(EXTRA_DIRECTORY) != null) NavFile.fromSingleUri(this, Uri.parse(intent.getStringExtra(EXTRA_DIRECTORY))) else null
                    if (dir != null) {
                        asyncTask = Download(this, cut, dir).execute(downloadFiles)
                    }
                }
            }
            // Dismissing and reporting failure come before the cancel, so receivers get a
            // completion. A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the
            // task itself sends none.
            ACTION_CANCEL -> {
                notificationHelper?.dismiss()
                sendActionCompleted(false)
                if (asyncTask != null) {
                    asyncTask!!.cancel(true)
                }
                stopForeground(true)
                this.stopSelf()
            }
            ACTION_CONNECT -> {
                // Connect is the one FTP action that needs no existing client, since it creates
                // one.
                val host = intent.getStringExtra(EXTRA_HOST)

                if (host != null) {
                    notificationHelper = null
                    Connect(this).execute(host)
                }
            }
            ACTION_OPEN -> {
                // Here EXTRA_FILE carries a serialized NavFTP, while for rename the same key
                // carries a plain name string.
                val file = intent.getSerializableExtra(EXTRA_FILE) as NavFTP
                if (client != null) {
                    notificationHelper = NotificationHelper(this, R.drawable.ic_arrow_up_white_24dp, resources.getString(R.string.open))
                    Cat.d("Got open request")
                    asyncTask = OpenFile(this).execute(file)

                }
            }
            // Asks the watch over the Data Layer to start its FTP server and send its address back.
            ACTION_REQUEST -> Wearable.getNodeClient(this).connectedNodes.addOnSuccessListener { nodes ->
                nodes.forEach { Wearable.getMessageClient(this).sendMessage(it.id, getString(R.string.NAL_request_path), null) }
            }
            ACTION_RENAME -> if (client != null) {
                notificationHelper = null
                val oldName = intent.getStringExtra(EXTRA_FILE)
                val newName = intent.getStringExtra(EXTRA_NAME)
                val directory = intent.getStringExtra(EXTRA_DIRECTORY)
                // RenameFile reads its arguments by position: old name, new name, then the remote
                // directory to change into.
                asyncTask = RenameFile(this).execute(oldName, newName, directory)
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Sends every progress value as a broadcast. When a notification is active, 100 is passed to
     * it as -1, the same value the tasks send before work starts, but the broadcast still carries
     * 100. A null helper means broadcast only.
     */
    private fun sendProgressUpdate(progress: Int) {
        val updateIntent = Intent(BROADCAST_UPDATE)
        updateIntent.putExtra(EXTRA_PROGRESS, progress)
        if (notificationHelper != null) {
            if (progress == 100) {
                notificationHelper?.show(-1)
            } else {
                notificationHelper?.show(progress)
            }
        }
        sendBroadcast(updateIntent)
        Cat.d("Sending progress $progress")
    }

    /**
     * Dismisses any notification so it does not outlive the action that owned it.
     */
    private fun sendActionCompleted(success: Boolean) {
        val intentCompleted = Intent(BROADCAST_COMPLETE)
        intentCompleted.putExtra(EXTRA_SUCCESS, success)
        notificationHelper?.dismiss()

        sendBroadcast(intentCompleted)
        Cat.d("Sending completed")
    }

    /**
     * Used only by OpenFile. It puts the local absolute path under EXTRA_FILE and the remote
     * NavFTP under EXTRA_FILES, so receivers must read those keys with this meaning on a
     * completion that has them.
     */
    private fun sendActionCompleted(success: Boolean, localFile: File, ftpFile: NavFTP?) {
        val intentCompleted = Intent(BROADCAST_COMPLETE)
        Cat.d("Sending ${localFile.absolutePath}")
        intentCompleted.putExtra(EXTRA_FILE, localFile.absolutePath)
        intentCompleted.putExtra(EXTRA_FILES, ftpFile)
        intentCompleted.putExtra(EXTRA_SUCCESS, success)
        notificationHelper?.dismiss()
        sendBroadcast(intentCompleted)
        Cat.d("Sending completed")
    }

    /**
     * Connection results have their own broadcast, separate from BROADCAST_COMPLETE.
     */
    private fun sendConnectCompleted(success: Boolean) {
        val intent = Intent(BROADCAST_CONNECTED).apply {
            putExtra(EXTRA_SUCCESS, success)
        }
        sendBroadcast(intent)
    }

    /**
     * Deletes a mixed list. Remote entries go through the shared client, and local entries go to
     * NavFiles.deleteRecursive. Only a remote delete that returns false makes the result false; a
     * local delete or an IOException leaves it unchanged.
     */
    private class Delete(ftpService: FTPService) : AsyncTask<ArrayList<*>, Int, Boolean>() {

        /**
         * Held weakly, so a running task does not keep the service reachable. Each callback checks
         * for null and skips its work if the service is gone.
         */
        internal var ftpServiceWeakReference = WeakReference(ftpService)

        override fun doInBackground(vararg ftpFiles: ArrayList<*>?): Boolean? {
            val totalPercent = ftpFiles[0]!!.size * 100
            var allDeleted = true
            for (i in ftpFiles[0]!!.indices) {
                val obj = ftpFiles[0]!![i]
                if (SelectedFiles.isFTPFile(obj)) {
                    val file = obj as NavFTP
                    if (client != null) {
                        // This replaces the client's listener, including the shared adapter
                        // Connect attached, until Upload sets the adapter back.
                        client!!.copyStreamListener = object : CopyStreamAdapter() {
                            override fun bytesTransferred(totalBytesTransferred: Long, bytesTransferred: Int, streamSize: Long) {
                                val progressAll = ((totalBytesTransferred * 100 / file.size).toInt() + i * 100) / totalPercent * 100
                                publishProgress(progressAll)
                            }
                        }
                    }
                    val service = ftpServiceWeakReference.get()
                    // An indeterminate -1 goes out before each remote delete, since delete
                    // commands report no bytes.
                    service?.sendProgressUpdate(-1)
                    try {
                        val success: Boolean
                        // deleteFile and removeDirectory take bare names, so the client must first
                        // be in the entry's own folder.
                        client?.changeWorkingDirectory(file.directory)
                        if (file.isDirectory) {
                            success = if (client != null) removeDirectory(client!!, file) else false
                        } else {
                            success = if (client != null) client!!.deleteFile(file.name) else false
                        }
                        if (!success) {
                            allDeleted = false
                            Cat.d("Couldn't delete file")
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    Cat.d("Deleted file")
                } else if (SelectedFiles.isFile(obj)) {
                    // Local entries report progress by count. The second of four entries gives (1
                    // + 1) * 100 / 4 = 50.
                    publishProgress((i + 1) * 100 / ftpFiles[0]!!.size)
                    val service = ftpServiceWeakReference.get()
                    if (service != null) {
                        NavFiles.deleteRecursive(service, obj as NavFile)
                    }
                }
            }
            return allDeleted
        }

        /** RMD refuses a folder that isn't empty, so what it holds goes first. */
        private fun removeDirectory(ftpClient: FTPClient, folder: NavFTP): Boolean {
            // Sub-folders recurse before this folder's own RMD. Files are deleted by bare name, so
            // they resolve in whatever directory the client is in at that point. Only the final
            // removeDirectory decides the return value, and the results of deleting the contents
            // are ignored.
            NavFiles.fetchList(ftpClient, folder.directory + "/" + folder.name)?.forEach {
                if (it.isDirectory) removeDirectory(ftpClient, it) else ftpClient.deleteFile(it.name)
            }
            // Moves to the parent so that the bare folder.name passed to removeDirectory resolves
            // there.
            ftpClient.changeWorkingDirectory(folder.directory)
            return ftpClient.removeDirectory(folder.name)
        }

        override fun onProgressUpdate(vararg values: Int?) {
            val service = ftpServiceWeakReference.get()
            if (service != null) {
                // A null progress value is passed on as -1.
                service.sendProgressUpdate(values[0] ?: -1)
            }
        }

        override fun onPostExecute(success: Boolean?) {
            val service = ftpServiceWeakReference.get()
            // doInBackground here always returns allDeleted, so the value is never null.
            service?.sendActionCompleted(success!!)
        }
    }


    /**
     * Fetches one remote listing in the background. When that succeeds, GetWorkingDirectory adds
     * the current remote directory and broadcasts it. A null result, or a missing client, sends
     * nothing at all.
     */
    private class ListFiles(service: FTPService) : AsyncTask<String, Void, ArrayList<NavFTP>?>() {

        private val ftpServiceWeakReference = WeakReference(service)

        override fun doInBackground(vararg dir: String?): ArrayList<NavFTP>? {
            val ftpClient = client
            return if (ftpClient != null) {
                // A given path is listed by name. An empty one falls back to the one-argument
                // fetchList.
                if (dir.isNotEmpty() && dir[0]!!.isNotEmpty()) {
                    NavFiles.fetchList(ftpClient, dir[0]!!)
                } else {
                    NavFiles.fetchList(ftpClient)
                }
            } else {
                null
            }
        }

        override fun onPostExecute(filesList: ArrayList<NavFTP>?) {
            if (filesList != null) {
                try {
                    ftpServiceWeakReference.get()?.let { sendFTPFiles(it, filesList) }
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * The second stage of a listing, run off the main thread because PWD is a network call. If PWD
     * throws, the intent still goes out, just without EXTRA_DIRECTORY.
     */
    private class GetWorkingDirectory(ftpService: FTPService) : AsyncTask<Intent, Void, Intent>() {

        private val ftpServiceWeakReference = WeakReference(ftpService)

        override fun doInBackground(vararg intents: Intent): Intent? {
            try {
                // printWorkingDirectory is called twice, once for the extra and once for the log
                // line, so two PWD commands are sent.
                intents[0].putExtra(EXTRA_DIRECTORY, client?.printWorkingDirectory())
                Cat.d("Sending directory " + client?.printWorkingDirectory())
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

            return intents[0]
        }

        override fun onPostExecute(intent: Intent) {
            val service = ftpServiceWeakReference.get()
            if (service != null) {
                try {
                    service.sendBroadcast(intent)
                } catch (e: RuntimeException) {
                    e.printStackTrace()
                    Toast.makeText(service, "Directory is too long. Contact Developer.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Creates one folder, named relative to the client's current working directory. The result is
     * null when no client exists and false when MKD throws.
     */
    private class CreateFolder(ftpService: FTPService) : AsyncTask<String, Int, Boolean?>() {

        private val ftpServiceWeakReference = WeakReference(ftpService)

        override fun doInBackground(vararg folderPath: String?): Boolean? {

            var success: Boolean? = false
            Cat.d("Starting folder create")
            try {
                val service = ftpServiceWeakReference.get()
                service?.sendProgressUpdate(-1)
                success = if (client != null) client!!.makeDirectory(folderPath[0]) else null
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

            return success
        }

        override fun onPostExecute(success: Boolean?) {
            Cat.d("Created folder ${success!!}")
            ftpServiceWeakReference.get()?.let {
                // Completion goes out first, then a final 100 progress broadcast. This action has
                // no notification, so the second call only broadcasts.
                it.sendActionCompleted(success)
                it.sendProgressUpdate(100)
            }
        }
    }

    /**
     * Sends entries to the client's current remote working directory. Local NavFile entries are
     * stored with recursion into folders. Remote NavFTP entries are either renamed into place for
     * a cut, or downloaded into memory and stored again for a copy. The listener publishes the
     * running byte count of the current file, and onProgressUpdate turns that into an overall
     * percentage.
     */
    private class Upload(ftpService: FTPService, private val cut: Boolean) : AsyncTask<ArrayList<*>, Int, Boolean>() {

        internal var ftpServiceWeakReference = WeakReference(ftpService)
        /**
         * Byte bookkeeping. overallProgress sums the bytes of finished files and lastProgress is
         * the current file's count at the last update. index counts finished files, and lastIndex
         * is the index seen at the last update.
         */
        internal var overallProgress = 0
        private var totalSize = 0
        private var progress = 0
        private var lastProgress = 0
        private var lastIndex = 0
        private var index = 0
        private var userCanceled = false

        private val copyStreamListener = object : CopyStreamListener {
            override fun bytesTransferred(totalBytesTransferred: Long, bytesTransferred: Int,
                                          streamSize: Long) {
                // totalBytesTransferred resets for each new stream, so this is the count within
                // the current file only.
                this@Upload.publishProgress(totalBytesTransferred.toInt())
            }

            override fun bytesTransferred(copyStreamEvent: CopyStreamEvent) {

            }
        }

        override fun doInBackground(vararg upload: ArrayList<*>): Boolean? {
            totalSize = getTotalSize(upload[0])
            Cat.d("Total Size $totalSize")
            for (obj in upload[0]) {
                // Cancellation is checked between entries and between a folder's children, never
                // in the middle of one file's transfer.
                if (isCancelled) {
                    break
                }
                if (SelectedFiles.isFile(obj)) {
                    upload(obj as NavFile)
                } else {
                    try {
                        val file = obj as NavFTP
                        // The listener is added to the shared adapter and removed again in
                        // onPostExecute or onCancelled.
                        copyStreamAdapter.addCopyStreamListener(copyStreamListener)
                        val fileName = file.name
                        // A copied remote file is held wholly in memory between retrieveFile and
                        // storeFile.
                        val baos = ByteArrayOutputStream()
                        try {
                            if (cut) {
                                // A remote cut is a server-side rename from the entry's folder
                                // into the current working directory, so no data passes through
                                // the device.
                                client?.rename(file.directory + "/" + fileName, client?.printWorkingDirectory() + "/" + fileName)
                            } else {
                                // The copy lands in the folder shown, not the one it came from.
                                val target = client?.printWorkingDirectory()
                                // retrieveFile takes the bare name, so the client changes to the
                                // source folder first. Then it returns to the saved target before
                                // storeFile.
                                client?.changeWorkingDirectory(file.directory)
                                client?.retrieveFile(fileName, baos)
                                val bi = ByteArrayInputStream(baos.toByteArray())
                                if (client != null) {
                                    client!!.changeWorkingDirectory(target)
                                    client!!.storeFile(fileName, bi)
                                }
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                    } catch (ex: RuntimeException) {
                        ex.printStackTrace()
                    }

                }
            }
            // The result is always true, and failed files are only logged.
            return true
        }

        /**
         * Example: totalSize is 1000, with file A at 400 bytes and file B at 600. A's last update
         * of 400 gives 40%. After A, index is 1, so B's first update of 100 adds 400 to
         * overallProgress and gives (400 + 100) / 1000 = 50%.
         */
        override fun onProgressUpdate(vararg values: Int?) {
            progress = values[0] ?: -1

            if (this.progress != -1) {
                if (index != lastIndex) {
                    lastIndex = index
                    overallProgress += lastProgress
                }
                lastProgress = progress
                val overallProgress = this.overallProgress + progress
                val progressMade = overallProgress.toFloat() / totalSize * 100
                val service = ftpServiceWeakReference.get()
                // Progress posted before a cancel can still arrive after it, and this flag keeps
                // those values from being broadcast.
                if (service != null && !userCanceled) {
                    service.sendProgressUpdate(progressMade.toInt())
                }
            }
        }

        override fun onPostExecute(success: Boolean?) {
            // Removing the listener stops later transfers on the shared adapter from reporting
            // into this finished task.
            copyStreamAdapter.removeCopyStreamListener(copyStreamListener)
            val service = ftpServiceWeakReference.get()
            service?.sendActionCompleted(success!!)
        }

        override fun onCancelled(success: Boolean?) {
            copyStreamAdapter.removeCopyStreamListener(copyStreamListener)
            userCanceled = true
        }

        /**
         * For a folder, it makes the folder in the current remote directory, enters it, uploads
         * the children and then goes back up, so the working directory ends where it started. For
         * a file, it streams the file from its URI with storeFile under the same name.
         */
        private fun upload(file: NavFile) {
            if (file.isDirectory) {
                try {
                    client?.makeDirectory(file.name)
                    client?.changeWorkingDirectory(file.name)
                    // Upload every file inside this directory.
                    val service = ftpServiceWeakReference.get()
                    if (service != null) {
                        val files = file.listFiles(service)
                        for (f in files) {
                            if (isCancelled) break
                            upload(f)
                        }
                        // A moved folder goes once all its files have been moved.
                        if (cut && file.listFiles(service).isEmpty()) {
                            file.delete(service)
                        }
                    }
                    client?.changeToParentDirectory()
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }

            } else {
                var success = false
                val fileName = file.name
                // Points the client back at the shared adapter, undoing any listener another task
                // installed. Otherwise this task's listener would get no byte counts.
                client?.copyStreamListener = copyStreamAdapter
                copyStreamAdapter.addCopyStreamListener(copyStreamListener)
                val service = ftpServiceWeakReference.get()
                service?.sendProgressUpdate(-1)
                try {
                    val uri = file.parsedUri
                    uri?.let {
                        // Opened through the content resolver, since a NavFile is reached by a
                        // parsed URI rather than a plain path.
                        val inputStream = App.appContext.contentResolver.openInputStream(uri)

                        success = if (client != null) client!!.storeFile(fileName, inputStream) else false

                        inputStream?.close()
                        Cat.d("Sent file $fileName")
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }

                if (!success) {
                    try {
                        // The server's last reply string is logged to give the cause of the
                        // failure.
                        Cat.e("Couldn't transfer file " + fileName + ". Cause: " + if (client != null) client!!.replyString else null)
                    } catch (e: NullPointerException) {
                        e.printStackTrace()
                    }

                } else if (cut) {
                    // The local source is removed only after storeFile reports success.
                    NavFiles.deleteRecursive(service!!, file)
                }
                // Counted for every file, whether it succeeded or not, so the next progress update
                // adds this file's last count into overallProgress.
                index++
            }
        }

    }

    /**
     * Changes into the directory in the third argument, then renames the first name to the second,
     * both as bare names. The result is null with no client and false on IOException.
     */
    private class RenameFile(service: FTPService) : AsyncTask<String, Int, Boolean?>() {

        private val ftpServiceWeakReference = WeakReference(service)

        override fun doInBackground(vararg strings: String?): Boolean? {
            try {
                client?.changeWorkingDirectory(strings[2])
                return if (client != null) client!!.rename(strings[0], strings[1]) else null
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }

        }

        override fun onPostExecute(success: Boolean?) {
            val service = ftpServiceWeakReference.get()
            if (service != null) {
                service.sendActionCompleted(success!!)
                service.sendProgressUpdate(100)
            }
        }
    }

    /**
     * Copies remote entries into the local folder dir, recursing into remote folders, and deletes
     * each remote source after its copy when cut is set. Local entries are passed to
     * NavFiles.paste with the same cut flag. The result turns false if any remote file fails to
     * arrive.
     */
    private open class Download(ftpService: FTPService, private val cut: Boolean, private val dir: NavFile) : AsyncTask<ArrayList<*>, Int, Boolean?>() {

        private val ftpServiceWeakReference = WeakReference(ftpService)
        internal var overallProgress = 0
        private var totalSize = 0
        private var progress = 0
        private var lastProgress = 0
        private var lastIndex = 0
        private var index = 0
        private var allReceived = true

        override fun doInBackground(vararg download: ArrayList<*>): Boolean? {
            val arrayList = download[0]
            totalSize = getTotalSize(arrayList)
            for (i in arrayList.indices) {
                val obj = arrayList[i]
                if (SelectedFiles.isFTPFile(obj)) {
                    val file = obj as NavFTP
                    if (client != null) {
                        // A fresh listener per entry reports the running byte count of the file
                        // being retrieved. onProgressUpdate turns it into a percentage the same
                        // way Upload does.
                        client!!.copyStreamListener = object : CopyStreamAdapter() {
                            override fun bytesTransferred(totalBytesTransferred: Long, bytesTransferred: Int,
                                                          streamSize: Long) {
                                publishProgress(totalBytesTransferred.toInt())
                            }
                        }
                    }
                    val service = ftpServiceWeakReference.get()
                    service?.sendProgressUpdate(-1)
                    download(file, dir)
                } else {
                    // Local entries report progress by count. The first of two gives (0 + 1) * 100
                    // / 2 = 50.
                    publishProgress((i + 1) * 100 / arrayList.size)
                    NavFiles.paste(App.appContext, obj as NavFile, dir, cut)
                }


                // Cancellation is checked after each top-level entry and between a folder's
                // children.
                if (isCancelled) {
                    break
                }
            }
            return allReceived
        }

        override fun onProgressUpdate(vararg values: Int?) {
            progress = values[0] ?: -1
            if (this.progress != -1) {
                if (index != lastIndex) {
                    lastIndex = index

                    overallProgress += lastProgress
                }
                lastProgress = progress
                val overallProgress = this.overallProgress + progress
                val progressMade = overallProgress.toFloat() / totalSize * 100
                val service = ftpServiceWeakReference.get()
                service?.sendProgressUpdate(progressMade.toInt())
            }
        }

        override fun onPostExecute(success: Boolean?) {
            val service = ftpServiceWeakReference.get()
            service?.sendActionCompleted(success!!)
        }

        private fun download(source: NavFTP, destination: NavFile) {
            try {
                val name = source.name
                if (source.isDirectory) {
                    // If the local folder cannot be created, the whole remote folder is skipped
                    // and allReceived stays unchanged.
                    val newDir = destination.createDirectory(App.appContext, source.name)

                    if (newDir != null) {
                        val ftpClient = client
                        if (ftpClient != null) {
                            // Listed by its full path, so the files inside know their folder.
                            val tempList = NavFiles.fetchList(ftpClient, source.directory + "/" + name)
                            if (tempList != null) {
                                for (innerFile in tempList) {
                                    if (isCancelled) break
                                    download(innerFile, newDir)
                                }
                            }
                            ftpClient.changeToParentDirectory()
                            // A moved folder goes once its files have gone; RMD refuses one that isn't empty.
                            if (cut) {
                                ftpClient.removeDirectory(name)
                            }
                        }
                    }

                } else {
                    val ftpClient = client ?: return
                    // The local file takes the remote MIME type and name. If it cannot be created,
                    // no transfer happens and the file counts as not received.
                    val file = destination.createFile(App.appContext, source.mimeType, source.name)?.parsedUri
                    ftpClient.changeWorkingDirectory(source.directory)
                    Cat.d("Changed working directory to " + source.directory)
                    var success = false
                    if (file != null) {
                        // Mode "wt" truncates any existing content. use closes the stream even
                        // when retrieveFile throws.
                        success = App.appContext.contentResolver.openOutputStream(file, "wt").use { outputStream ->
                            ftpClient.retrieveFile(name, outputStream)
                        }
                    }
                    if (!success) {
                        allReceived = false
                    }
                    // Only remove the remote file once it has been copied.
                    if (cut && success) {
                        ftpClient.deleteFile(name)
                    }
                    // Counts every remote file attempted, so the progress scheme can move on to
                    // the next file.
                    index++
                }

            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Downloads one remote file into a fixed folder under the external cache directory. On success
     * it reports the local path together with the remote NavFTP, and on failure it sends a plain
     * false completion. The progress total is this one file's size.
     */
    private class OpenFile(service: FTPService) : AsyncTask<NavFTP, Int, File?>() {

        private val ftpServiceWeakReference = WeakReference(service)
        internal var overallProgress = 0
        private var totalSize = 0
        private var progress = 0
        private var lastProgress = 0
        private var lastIndex = 0
        private var index = 0
        private var sourceFile: NavFTP? = null

        override fun doInBackground(vararg openFiles: NavFTP?): File? {
            val context = ftpServiceWeakReference.get()
            if (context != null) {
                sourceFile = openFiles[0]
                val fileName = sourceFile!!.name
                totalSize = sourceFile!!.size.toInt()

                // Create external cache directory to store files
                val externalPath = context.externalCacheDir
                // mkdir does nothing if the folder already exists, and the download goes in
                // regardless.
                val fileDir = File(externalPath, "external_cache_path")

                fileDir.mkdir()
                // File the download is written to
                val fileRead = File(fileDir.path, fileName)
                // Rejects names that resolve outside fileDir. For example "../a" becomes
                // <cache>/a, which lacks the <cache>/external_cache_path/ prefix, so the task
                // returns null.
                if (!isInsideDirectory(fileDir, fileRead)) {
                    return null
                }

                val localFilePath = fileRead.path

                if (client != null) {
                    client!!.copyStreamListener = object : CopyStreamAdapter() {
                        override fun bytesTransferred(totalBytesTransferred: Long, bytesTransferred: Int,
                                                      streamSize: Long) {
                            publishProgress(totalBytesTransferred.toInt())
                        }
                    }
                }

                try {
                    // A file already there under the same name is overwritten.
                    val outputStream = FileOutputStream(localFilePath)
                    context.sendProgressUpdate(-1)

                    // Download the remote file into localFilePath; a failed transfer hands back nothing.
                    var received = false
                    try {
                        client?.changeWorkingDirectory(sourceFile!!.directory)
                        if (client != null) {
                            received = client!!.retrieveFile(fileName, outputStream)
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    } finally {
                        outputStream.close()
                    }
                    return if (received) fileRead else null
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
            return null
        }

        /**
         * With a single file, index never changes, so the percentage is simply bytes over size.
         * For example, 250 of 1000 gives 25.
         */
        override fun onProgressUpdate(vararg values: Int?) {
            progress = values[0] ?: -1
            if (this.progress != -1) {
                if (index != lastIndex) {
                    lastIndex = index
                    overallProgress += lastProgress
                }
                lastProgress = progress
                val overallProgress = this.overallProgress + progress
                val progressMade = overallProgress.toFloat() / totalSize * 100
                val service = ftpServiceWeakReference.get()

                if (service != null) {
                    Cat.d("Sending progress " + progressMade.toInt())
                    service.sendProgressUpdate(progressMade.toInt())
                }
            }
        }

        override fun onPostExecute(fileRead: File?) {
            val context = ftpServiceWeakReference.get()
            if (fileRead != null && context != null) {
                context.sendActionCompleted(true, fileRead, sourceFile)
            } else {
                context?.sendActionCompleted(false)
            }
        }

        /**
         * Compares canonical paths, so "..", "." and symlinks are resolved first. Adding the
         * separator stops a sibling such as external_cache_path2 from matching by prefix alone. An
         * IOException counts as outside.
         */
        private fun isInsideDirectory(dir: File, file: File): Boolean {
            return try {
                file.canonicalPath.startsWith(dir.canonicalPath + File.separator)
            } catch (e: IOException) {
                false
            }
        }
    }

    /**
     * Connects to the host given as text on FsService.PORT and logs in anonymously with an empty
     * password. On success the client is in passive mode with binary transfers. Any failure gives
     * null.
     */
    private class Connect(service: FTPService) : AsyncTask<String, Void, FTPClient?>() {

        private val ftpServiceWeakReference = WeakReference(service)

        override fun doInBackground(vararg hosts: String?): FTPClient? {
            try {
                val ftpClient = FTPClient()
                ftpClient.charset = Charset.forName("UTF-8")
                // 15 seconds converts to 15000 milliseconds.
                ftpClient.connectTimeout = TimeUnit.MILLISECONDS.convert(15, TimeUnit.SECONDS).toInt()
                // Gives a transfer buffer of 1000 * 1024 = 1,024,000 bytes.
                ftpClient.bufferSize = 1000 * 1024
                ftpClient.setAutodetectUTF8(true)
                ftpClient.controlEncoding = "UTF-8"
                ftpClient.connect(InetAddress.getByName(hosts[0]), FsService.PORT)
                // Attaches the shared adapter, so listeners added to it, as in Upload, get this
                // client's byte counts.
                ftpClient.copyStreamListener = copyStreamAdapter

                // Only a 2xx reply to the connection continues, and anything else falls through to
                // null.
                if (FTPReply.isPositiveCompletion(ftpClient.replyCode)) {
                    // Passive mode makes the client open each data connection to the server.
                    ftpClient.enterLocalPassiveMode()
                    if (ftpClient.login("anonymous", "")) {
                        // The transfer type is set once logged in; the server refuses it before.
                        ftpClient.setFileType(FTP.BINARY_FILE_TYPE)
                        return ftpClient
                    }
                }
            } catch (uhe: UnknownHostException) {
                Cat.e("Unknown Host")
                uhe.printStackTrace()
            } catch (e: IOException) {
                Cat.e("IO Exception")
                e.printStackTrace()
            }

            return null
        }

        override fun onPostExecute(ftpClient: FTPClient?) {
            super.onPostExecute(ftpClient)
            // The shared client is replaced even when the connection failed, so a failed connect
            // leaves client null and blocks the actions that need one.
            client = ftpClient
            ftpServiceWeakReference.get()?.apply {
                if (ftpClient == null) {
                    sendConnectCompleted(false)
                } else {
                    sendConnectCompleted(true)
                }
            }
        }

    }

    companion object {

        /**
         * Listing broadcast. It carries ArrayList<NavFTP> under EXTRA_FILES and the remote working
         * directory under EXTRA_DIRECTORY.
         */
        const val BROADCAST_FILES = "com.lantetor.navexplorer.broadcast_files"

        const val ACTION_LIST = "com.lantetor.navexplorer.list"
        const val ACTION_DELETE = "com.lantetor.navexplorer.delete"
        const val ACTION_CREATE = "com.lantetor.navexplorer.create"
        const val ACTION_UPLOAD = "com.lantetor.navexplorer.upload"
        const val ACTION_DOWNLOAD = "com.lantetor.navexplorer.download"
        const val ACTION_CANCEL = "com.lantetor.navexplorer.cancel"
        const val ACTION_CONNECT = "com.lantetor.navexplorer.connect"
        const val ACTION_OPEN = "com.lantetor.navexplorer.open"
        const val ACTION_RENAME = "com.lantetor.navexplorer.rename"
        const val ACTION_REQUEST = "com.lantetor.navexplorer.request"

        const val BROADCAST_UPDATE = "com.lantetor.navexplorer.update"
        const val BROADCAST_COMPLETE = "com.lantetor.navexplorer.complete"
        const val BROADCAST_CONNECTED = "com.lantetor.navexplorer.connected"

        /**
         * Its meaning depends on where it is used: a remote path for list and rename, a local URI
         * string for download, and the working directory in BROADCAST_FILES.
         */
        const val EXTRA_DIRECTORY = "com.lantetor.navexplorer.directory"
        const val EXTRA_PROGRESS = "com.lantetor.navexplorer.progress"
        const val EXTRA_FILES = "com.lantetor.navexplorer.files"
        const val EXTRA_SUCCESS = "com.lantetor.navexplorer.success"
        const val EXTRA_CUT = "com.lantetor.navexplorer.cut"
        const val EXTRA_HOST = "com.lantetor.navexplorer.host"
        /**
         * Holds a NavFTP for open, a name string for rename, and a local absolute path in
         * OpenFile's completion broadcast.
         */
        const val EXTRA_FILE = "com.lantetor.navexplorer.file"
        const val EXTRA_NAME = "com.lantetor.navexplorer.name"

        /**
         * Passes the listing on to GetWorkingDirectory. If the client is gone by now, the listing
         * is dropped without a broadcast.
         */
        private fun sendFTPFiles(service: FTPService, files: ArrayList<NavFTP>) {
            val filesIntent = Intent(BROADCAST_FILES)
            filesIntent.putExtra(EXTRA_FILES, files)
            if (client != null) {
                GetWorkingDirectory(service).execute(filesIntent)
            }
        }

        /**
         * Adds up the bytes of a mixed list, descending into folders. Remote folders are listed by
         * full path and then CDUP is sent, while local folders are read with listFiles. For
         * example, a remote file of 300 bytes plus a local folder holding 100 and 50 gives 450. An
         * entry that is neither type hits ClassCastException and adds 0.
         */
        private fun getTotalSize(download: ArrayList<*>): Int {
            var size = 0
            for (obj in download) {
                if (SelectedFiles.isFTPFile(obj)) {
                    val file = obj as NavFTP
                    if (file.isDirectory) {
                        val ftpClient = client
                        val files = if (ftpClient != null) NavFiles.fetchList(ftpClient, file.directory + "/" + file.name) else null
                        if (files != null) {
                            try {
                                size += getTotalSize(ArrayList(files))
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            }

                            try {
                                client?.changeToParentDirectory()
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }

                        }
                    } else {
                        size += file.size.toInt()
                    }
                } else {
                    try {
                        val file = obj as NavFile
                        val fileLength: Int
                        if (file.isDirectory) {
                            fileLength = getTotalSize(ArrayList(Arrays.asList<NavFile>(*file.listFiles(App.appContext))))
                        } else {
                            fileLength = file.length().toInt()
                        }
                        size += fileLength
                    } catch (e: NullPointerException) {
                        e.printStackTrace()
                    } catch (e: ClassCastException) {
                        e.printStackTrace()
                    }

                }
            }
            return size
        }

        /**
         * One adapter shared by every client and task. It passes transfer events on to each
         * listener currently added to it.
         */
        private val copyStreamAdapter = CopyStreamAdapter()
        /**
         * The single FTP connection all tasks use. It is null until a Connect succeeds, and every
         * Connect replaces it, including one that fails.
         */
        internal var client: FTPClient? = null
    }
}
