/*
 * Keeps one foreground notification for a service, showing a progress bar and a cancel action. The
 * constructor makes sure the low-importance channel exists on Android O and later, then builds a
 * reusable builder. show updates the progress and posts the notification through startForeground
 * under a fixed id, so repeated calls replace the same notification. dismiss leaves the foreground
 * state and removes the notification. The cancel action sends an intent with the cancel action
 * back to the same service class.
 */
package com.lantetor.navexplorer.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.lantetor.navexplorer.R;

public class NotificationHelper {
    private final NotificationManager mNotificationManager;
    private Service service;
    private NotificationCompat.Builder builder;

    private static final String CHANNEL_ID = "nav_explorer";

    private static final int REQ_CODE_STOP_SERVICE = 4;

    private static final int NOTIFICATION_ID = 898413;

    public NotificationHelper(Service service, int icon, String title) {
        mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26; on older versions the builder ignores the channel id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannel();

        // The service must be stored before the builder is made, because getStopServiceIntent
        // reads its class.
        this.service = service;
        this.builder = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setOnlyAlertOnce(true)
                .setSmallIcon(icon)
                .setColor(service.getResources().getColor(R.color.colorPrimary))
                .setContentTitle(title)
                .addAction(R.drawable.ic_clear_white_24dp, service.getResources().getString(R.string.cancel), getStopServiceIntent(service));

    }

    /**
     * A value of -1 shows an indeterminate bar; any other value is taken as a percent out of 100,
     * so 40 fills the bar 40%.
     */
    public void show(int progress) {

        if(progress == -1) {
            builder.setProgress(0, 0, true);
        }
        else
            builder.setProgress(100, progress, false);

        // setOnlyAlertOnce keeps these repeated updates from sounding again.
        service.startForeground(NOTIFICATION_ID, builder.build());
    }

    public void dismiss() {
        // Passing true also removes the notification.
        service.stopForeground(true);
    }

    private PendingIntent getStopServiceIntent(Context context) {
        // The fixed request code 4 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
        // its extras instead of creating another.
        return PendingIntent.getService(context, REQ_CODE_STOP_SERVICE,
                new Intent(context, service.getClass()).setAction("com.lantetor.navexplorer.cancel"),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void createNotificationChannel() {
        NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(CHANNEL_ID);
        // The channel is looked up first so an existing one is left as it is.
        if(notificationChannel == null) {
            notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("NavExplorer Actions");
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
