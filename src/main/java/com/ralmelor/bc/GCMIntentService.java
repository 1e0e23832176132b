package com.ralmelor.bc;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.ui.HomeActivity;

/**
 * Handles the intents handed over by BCGCMBroadcastReceiver; completeWakefulIntent() must run on
 * every path or the wake lock is kept.
 */
public class GCMIntentService extends IntentService {

	public GCMIntentService() {
		// IntentService uses this string only to name its worker thread.
		super(BCApplication.getGcmSenderId());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; message types that are
			 * not recognized are ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				Log.e("Registration", "Got an error!" + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				Log.e("Registration",
						"Deleted messages on server: " + extras.toString());
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				String message = extras.getString("message");

				// Blank or whitespace-only messages post no notification but still trigger a sync.
				if (message != null && message.trim().length() > 0)
					sendNotification(message);

				// Syncs at once only while an activity is visible.
				if (BCActivity.activityVisible) {
					BCSynchronizer.getSynchronizer().synchronizeNow();
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		BCGCMBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String msg) {
		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(this, HomeActivity.class);
		intent.putExtra("fromNotification", true);
		// Request code 0 and flags 0 make every notification share the same PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		int icon = BCPreferences.isDailyConnect() ? R.drawable.icon_dc_2 : R.drawable.icon_bc_2;

		boolean withSound = BCPreferences.getBooleanSettings("NotificationsSound", true);
		boolean withVibrate = BCPreferences.getBooleanSettings("NotificationsVibrate", true);

		// Sound and vibration both default to on.
		int defaults = 0;
		if (withSound)
			defaults |= Notification.DEFAULT_SOUND;
		if (withVibrate)
			defaults |= Notification.DEFAULT_VIBRATE;
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(icon)
				.setContentTitle(BCPreferences.getAppName())
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg).setAutoCancel(true).setDefaults(defaults)
				.setContentIntent(contentIntent);

		// Notification id cycles so that several notifications can be shown at once
		int msgCounter = (int)BCPreferences.getLongSettings("NotificationsId", 1);
		mNotificationManager.notify(msgCounter, mBuilder.build());
		// Ids run 1 through 65001, then wrap to 1; a notification still showing with a reused id
		// is replaced. The counter is shared with AmzMessageHandler.
		BCPreferences.setLongSettings("NotificationsId", msgCounter <= 65000 ? msgCounter + 1 : 1);
	}
}
