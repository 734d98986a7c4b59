/*
 * Builds and posts one notification each time the broadcast arrives; tapping it opens PMActivity.
 * On API 26 and later the channel is created first, because notifications there must belong to a
 * channel. The receiver keeps no state, and every broadcast rebuilds the intent, channel and
 * notification. Posting under the fixed PMConfig.NOTIFICATION_ID replaces any earlier notification
 * rather than adding another.
 */
package com.brilaria.puzzleme;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import uk.co.albeno.puzzles.GuardianConfig;
import uk.co.albeno.puzzles.R;

public class NotificationReceiver extends BroadcastReceiver {

    final static String TAG = "NotificationReceiver";

    public NotificationReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
        PMUtils.log(TAG, Log.INFO, "Notification invoked.");

        Intent notificationIntent = new Intent(context, PMActivity.class);
        // Clear any activities above PMActivity when the notification is opened.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and refreshes it
        // on each broadcast.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(
                        context,
                        GuardianConfig.NOTIFICATION_CHANNEL_ID)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.mipmap.ic_stat_notification)
                        .setContentTitle(GuardianConfig.NOTIFICATION_TITLE)
                        .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Build.VERSION_CODES.O = 26
            NotificationChannel notificationChannel = new NotificationChannel(
                    GuardianConfig.NOTIFICATION_CHANNEL_ID,
                    GuardianConfig.NOTIFICATION_CHANNEL_DESCRIPTION,
                    NotificationManager.IMPORTANCE_HIGH
            );
            // Creating a channel whose id already exists only updates its name and description, so
            // repeating this on each broadcast is harmless.
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(GuardianConfig.NOTIFICATION_CHANNEL_ID);
        }
        notificationManager.notify(PMConfig.NOTIFICATION_ID, builder.build());
        PMUtils.log(TAG, Log.INFO, "Notification sent.");
    }
}
