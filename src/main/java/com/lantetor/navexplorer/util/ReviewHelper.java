/*
 * Posts a one-time notification asking the user to review the app. AskForReview stores the time of
 * its first call in SharedPreferences; a later call at least DAYS_TO_ASK days after it shows the
 * notification and overwrites the stored time with 0 so it never fires again. showNotification
 * registers the channel when needed and posts a notification whose tap and single action both open
 * ReviewActivity.
 */
package com.lantetor.navexplorer.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.lantetor.navexplorer.R;
import com.lantetor.navexplorer.activity.ReviewActivity;

import java.util.Date;

public class ReviewHelper
{
    /**
     * SharedPreferences key holding the first-launch time in milliseconds, -1 when absent and 0
     * once the notification has been shown.
     */
    private static String FIRST_LAUNCH_DATE = "Auto delete Downloads";
    private static final String REVIEW_CHANNEL = "review";
    /**
     * Minimum day difference between the stored first launch and now before the notification is
     * shown.
     */
    private static int    DAYS_TO_ASK       = 3;

    public static void AskForReview(Context context)
    {
        // On API level 23 and below nothing is recorded or shown.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
        {
            Date currentDate;
            SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            long firstLaunchDate = sharedPref.getLong(FIRST_LAUNCH_DATE, -1);
            Date firstLaunch = new Date(firstLaunchDate);

            //If never set, set now
            if (firstLaunchDate == -1)
            {
                currentDate = DateUtils.getCurrentDate();
                editor.putLong(FIRST_LAUNCH_DATE, currentDate.getTime()).apply();
            }
            else if (DateUtils.getDifferenceDays(firstLaunch, DateUtils.getCurrentDate()) >= DAYS_TO_ASK && firstLaunchDate != 0)
            {
                // Example: first launch stored on day 0; calls on days 1 and 2 do nothing, a call
                // on day 3 shows the notification and stores 0, and the firstLaunchDate != 0 check
                // then blocks every later call.
                showNotification(context);
                editor.putLong(FIRST_LAUNCH_DATE, 0).apply();
            }
        }
    }

    private static void showNotification(Context context)
    {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent,
        // updating its extras instead of creating another.
        PendingIntent yesIntent = PendingIntent.getActivity(
                context,
                0,
                new Intent(context, ReviewActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Create an WearableExtender to add functionality for wearables
        NotificationCompat.Action.WearableExtender wearableExtender =
                new NotificationCompat.Action.WearableExtender()
                        .setHintDisplayActionInline(true);

        // The action labelled "cancel" uses yesIntent, so it opens ReviewActivity just like
        // tapping the notification body.
        final NotificationCompat.Action cancelAction = new NotificationCompat.Action.Builder(
                R.drawable.ic_smartphone_white_24dp,
                "cancel",
                yesIntent).extend(wearableExtender).build();

        // The notification's channel must exist on API 26 and later, or the notification never shows
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            manager.createNotificationChannel(new NotificationChannel(REVIEW_CHANNEL,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // Create the notification
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, REVIEW_CHANNEL)
                        .setContentIntent(yesIntent)
                        .setContentTitle(context.getString(R.string.enjoying) + context.getString(R.string.app_name) + "?")
                        .setContentText(context.getString(R.string.rating))
                        .setOngoing(false)
                        .setColor(context.getColor(R.color.colorPrimary))
                        .setSmallIcon(R.drawable.ic_star_white_24dp)
                        .addAction(cancelAction);

        if (manager != null)
        {
            manager.notify(849131244, notificationBuilder.build());
        }
    }
}
