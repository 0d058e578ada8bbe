package com.lantetor.navexplorer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lantetor.navexplorer.service.FsService;

/**
 * Starts or stops the watch's FTP server for the actions that the Connect page and the tile send.
 */
public class FtpServerControlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent server = new Intent(context, FsService.class);
        if ("com.lantetor.navmusic.ACTION_START_FTPSERVER".equals(intent.getAction())) {
            context.startService(server);
        } else {
            context.stopService(server);
        }
    }
}
