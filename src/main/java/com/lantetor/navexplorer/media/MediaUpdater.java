package com.lantetor.navexplorer.media;

import android.media.MediaScannerConnection;

import com.lantetor.navexplorerlibrary.App;

/**
 * Tells the media store about files written or deleted on the phone's behalf.
 */
public class MediaUpdater {
    public static void notifyFileCreated(String path) {
        scan(path);
    }

    public static void notifyFileDeleted(String path) {
        scan(path);
    }

    private static void scan(String path) {
        MediaScannerConnection.scanFile(App.getAppContext(), new String[]{path}, null, null);
    }
}
