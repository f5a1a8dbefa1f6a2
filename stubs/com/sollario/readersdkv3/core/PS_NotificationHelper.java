/*
 * Stand-in for the vendor reader SDK (com.sollario.readersdkv3), which can't be had:
 * the status-bar notifications of edition downloads.
 */
package com.sollario.readersdkv3.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Shows one notification per edition download: its progress, then "downloaded".
 */
public class PS_NotificationHelper {

	protected static final String CHANNEL = "downloads";

	protected Context context;

	public PS_NotificationHelper(Context ctx) {
		context = ctx;
	}

	/**
	 * Shows the download progress of an edition; 100 shows it as finished.
	 */
	public void showProgress(String editionGuid, String title, int percent) {
		try {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW));
				builder = new Notification.Builder(context, CHANNEL);
			} else {
				builder = new Notification.Builder(context);
			}
			builder.setContentTitle(title);
			if (percent < 100) {
				builder.setSmallIcon(android.R.drawable.stat_sys_download).setProgress(100, percent, false).setOngoing(true);
			} else {
				builder.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentText("Downloaded");
			}
			manager.notify(editionGuid.hashCode(), builder.build());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void cancel(String editionGuid) {
		try {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(editionGuid.hashCode());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
