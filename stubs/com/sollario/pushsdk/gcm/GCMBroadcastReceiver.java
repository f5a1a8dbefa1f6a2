// Stand-in for the push SDK's GCM receiver base: posts the status-bar notification for a push message.
package com.sollario.pushsdk.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;

/**
 * Base receiver for push messages. A subclass names the activity to open and builds the
 * PendingIntent the notification starts.
 */
public abstract class GCMBroadcastReceiver extends BroadcastReceiver {

    public static final String CHANNEL_ID = "push";

    protected abstract PendingIntent createIntent(Context ctx);

    protected abstract Class getActivity();

    /**
     * Posts a notification showing the message; tapping it fires createIntent(ctx).
     */
    protected void sendNotification(Context ctx, String message, String id) {
        try {
            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence title = ctx.getApplicationInfo().loadLabel(ctx.getPackageManager());
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));

            Notification notification = new Notification.Builder(ctx, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(createIntent(ctx))
                    .setAutoCancel(true)
                    .build();

            manager.notify(id != null ? id.hashCode() : 0, notification);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
