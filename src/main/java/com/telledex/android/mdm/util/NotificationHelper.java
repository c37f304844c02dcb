package com.telledex.android.mdm.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.telledex.android.mdm.R;

public class NotificationHelper {


    /**
     *
     * @param tickerText Text to show, if parameter is null or empty, no text is showed.
     * @param contentText Text to show,  if parameter is null, no text is showed
     * @param intent Intent that should be fired on clicking the notification
     * @param contentTitle Title to show, if parameter is null or empty, a default title is used
     * @param useBroadcast Decide if the intent should be broadcasted or opened in a new activity
     */
    public static void showNotificationIcon(Context c, int notificationId, String tickerText, String contentText, Intent intent, String contentTitle, boolean useBroadcast) {

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(c);
        long when = System.currentTimeMillis();

        // A null or empty title is replaced by the default title.
        if (TextUtils.isEmpty(contentTitle)) {
            contentTitle = "telledex Mobile Agent";
        }
        // Every PendingIntent here uses request code 0, so intents that compare equal share one
        // PendingIntent. FLAG_UPDATE_CURRENT swaps in the new extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        // On API level 19 only, the existing PendingIntent is cancelled and recreated instead of
        // updated.
        if (Build.VERSION.SDK_INT == 19) {
            flags = PendingIntent.FLAG_CANCEL_CURRENT;
        }
        PendingIntent pendingIntent = null;
        if (!useBroadcast) {
             pendingIntent = PendingIntent.getActivity(c, 0, intent, flags);
        } else {
             pendingIntent =  PendingIntent.getBroadcast(c, 0, intent, flags);
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(c);
        builder.setWhen(when)
                .setSmallIcon(R.drawable.logo_notification)
                .setTicker(tickerText)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(pendingIntent);

        Notification notification = builder.build();
        // The user cannot clear this notification. Only removeNotificationIcon with the same id
        // removes it.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        // Reusing an id replaces the notification already shown under that id.
        notificationManager.notify(notificationId, notification);
    }

    public static void removeNotificationIcon(Context c, int notificationId) {

        NotificationManagerCompat.from(c).cancel(notificationId);
    }


}
