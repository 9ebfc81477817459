/*
 * Keeps one download-progress notification in static fields so callers can create it, move its
 * progress bar, turn it into a tappable finished notice, change its ticker text or remove it.
 * addNotification must run first, since the later calls use the notification and manager it
 * stores. All of them post under one fixed id, so each call replaces the notification already
 * shown.
 */
package com.elridex.ohbaba.util.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.R;

public class DownloadFileManager {

	// Notification showing the download progress
	private static int notification_id = 12372439;
	private static Notification notification;
	private static NotificationManager nm;
	private static PendingIntent contentIntent;

	public static int getNotificationId(){
		return notification_id;
	}
	
	public static Notification getNotification()
	{
		return notification;
	}
	
	public static NotificationManager getNotificationManager() {
		return nm;
	}
	
	/**
	 * Uses the last '/' segment of the URL as the file name, e.g. "x/y/app.apk" becomes the
	 * download path plus "/app.apk".
	 */
	public static String getFullPathName(final String strURL) {
		String[] strURLSeg 	= strURL.split("/");
		String Filename = Ohbabad.ohbabaApp.getDownloadPath()+ "/"+strURLSeg[strURLSeg.length-1];
		return Filename;
	}
	/*
	 * Creates the download notification
	 */
	public static void addNotification(final String strURL) {
		nm = (NotificationManager) Ohbabad.ohbabaApp.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(android.R.drawable.stat_sys_download, "\u6b63\u5728\u4e0b\u8f7d......", System.currentTimeMillis());
		notification.contentView = new RemoteViews(Ohbabad.ohbabaApp.getPackageName(), R.layout.notification);
		// The bar maximum is 100, so updateProgress takes a percentage; the bar starts empty.
		notification.contentView.setProgressBar(R.id.pb, 100, 0, false);

		// An empty Intent gives the in-progress notification a tap action until finishNotification
		// sets the real one.
		Intent intent = new Intent();

		contentIntent = PendingIntent.getActivity(Ohbabad.ohbabaApp, 0, intent, 0);
		notification.contentIntent = contentIntent;
		// Keeps the user from dismissing it while the download runs.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		nm.notify(notification_id, notification);
	}
	public static void updateProgress(final int progress) {
		// Progress 42 shows "42%" and fills the bar to 42 of 100.
		String strProgress 				= progress + "%";
		notification.contentView.setTextViewText(R.id.downloadProgress, strProgress);
		notification.contentView.setProgressBar(R.id.pb, 100, progress, false);
		nm.notify(notification_id, notification);		
	}
	public static void finishNotification(Intent intent) {
		contentIntent = PendingIntent.getActivity(Ohbabad.ohbabaApp, 0, intent, 0);
		notification.defaults = Notification.DEFAULT_SOUND;
		// Swaps the custom progress layout for the standard title and text, and makes a tap fire
		// the given intent.
		notification.setLatestEventInfo(
				Ohbabad.ohbabaApp, 
				Ohbabad.ohbabaApp.getResources().getString(R.string.download_finish), 
				Ohbabad.ohbabaApp.getResources().getString(R.string.download_install), 
				contentIntent);
		// The finished notice is removed once tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		nm.notify(notification_id, notification);		
	}
	public static void showtickerText(final String tickerText) {
		notification.tickerText		= tickerText;
		nm.notify(notification_id, notification);		
	}
	public static void clearNotification() {
		nm.cancel(notification_id);
	}
}
