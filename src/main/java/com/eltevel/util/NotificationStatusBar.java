/*
 * Shows and removes one status-bar notification that opens MainActivity when tapped. The
 * constructor builds a single Notification and PendingIntent. Both setNotificationStatus overloads
 * rewrite that object's text and post it under the fixed id, so each call replaces the previous
 * message rather than adding another. DestroyNotification cancels that same id.
 */
package com.eltevel.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.eltevel.client.MainActivity;
import com.eltevel.client.R;

public class NotificationStatusBar {

	private NotificationManager notificationManager;
	private Intent notificationIntent;
	private PendingIntent contentIntent;
	private Notification notification = null;
	private Context ctx;
	/**
	 * Shared by notify and cancel, so cancel removes exactly the notification that was posted.
	 */
	private static final int NOTIFICATION_EX = 1;
	private Object notificationService;
	/**
	 * notificationService must be the NotificationManager system service. Anything else makes the
	 * cast throw ClassCastException here.
	 */
	public NotificationStatusBar(Context ctx, Object notificationService){
		this.ctx = ctx;
		this.notificationService = notificationService;
		notificationIntent = new Intent(ctx, MainActivity.class);
		notificationManager = (NotificationManager) notificationService;
		contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);
		// The icon, ticker and timestamp are set only here, so later updates keep the construction
		// time.
		notification = new Notification(R.drawable.btn_flag_green,"Eltevel", System.currentTimeMillis());
	}
	public void setNotificationStatus(String msg){
		notification.setLatestEventInfo(ctx, "Eltevel Driver", msg, contentIntent);
		notificationManager.notify(NOTIFICATION_EX, notification);	
	}
	
	public void setNotificationStatus(String Title,String msg){
		notification.setLatestEventInfo(ctx, Title, msg, contentIntent);
		notificationManager.notify(NOTIFICATION_EX, notification);
	}
	
	public void DestroyNotification(){
		try {
			if( notificationManager == null )
				notificationManager = (NotificationManager) notificationService;
			notificationManager.cancel(NOTIFICATION_EX);
		}catch(Exception e){
			
		}
	}
}
