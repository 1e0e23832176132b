/*
 * Receives Amazon Device Messaging callbacks and connects them to the user account and to
 * notifications. The nested Receiver hands ADM broadcasts to this handler class. Registration and
 * unregistration push the amzRegid field to the server through the main activity's setUserInfo.
 * Registration errors are sent as feedback, and incoming messages become notifications and trigger
 * a sync when an activity is visible. Account updates are skipped when there is no active user or
 * main activity, or when s_xavDebug is set.
 */
package com.ralmelor.bc.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.ralmelor.bc.R;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.utils.BCConnect;
import com.ralmelor.bc.utils.BCConnectAsynchResult;
import com.ralmelor.bc.utils.BCUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AmzMessageHandler extends ADMMessageHandlerBase {
 
    public static class Receiver extends ADMMessageReceiver {
        /**
         * Passing the handler class tells ADM which handler receives the broadcasts this receiver
         * gets.
         */
        public Receiver() {
            super(AmzMessageHandler.class);
        }
    }
 
    public AmzMessageHandler() {
        super(AmzMessageHandler.class.getName());
    }
 
    @Override
    protected void onRegistered(final String newRegistrationId) {
    	BCUtils.log(Level.INFO, "ADM onRegistered");
		BCUser user = BCUser.getActiveUser();
		if (user != null && HomeActivity.gMainActivity != null && !BCPreferences.s_xavDebug) {
			// The new id is compared with the user's androidapid: stored "a" and new "a" posts
			// nothing, stored "a" and new "b" posts amzRegid="b", and a null new id with a stored
			// one posts an empty amzRegid.
			if (newRegistrationId == null && user.androidapid != null || newRegistrationId != null && !newRegistrationId.equals(user.androidapid)) {
				  List<NameValuePair> postData = new ArrayList<NameValuePair>();            
	              postData.add(new BasicNameValuePair("amzRegid", newRegistrationId == null ? "" : newRegistrationId));
	              HomeActivity.gMainActivity.setUserInfo(user, postData);	
			}
		}
    }
 
    @Override
    protected void onUnregistered(final String registrationId) {
    	BCUtils.log(Level.INFO, "ADM onUnregistered");
    	BCUser user = BCUser.getActiveUser();
		// Clears the server's amzRegid with an empty value, but only when the user has a stored
		// androidapid.
		if (user != null && HomeActivity.gMainActivity != null && !BCPreferences.s_xavDebug && user.androidapid != null) {
			  List<NameValuePair> postData = new ArrayList<NameValuePair>();            
              postData.add(new BasicNameValuePair("amzRegid", ""));
              HomeActivity.gMainActivity.setUserInfo(user, postData);
		}
    }
 
    @Override
    protected void onRegistrationError(final String errorId) {
    	BCUtils.log(Level.INFO, "ADM onRegistrationError "+errorId);
    	if (HomeActivity.gMainActivity != null) {
    		BCUser user = BCUser.getActiveUser();
    		List<NameValuePair> postData = new ArrayList<NameValuePair>();
    		// Sent as feedback of type 2 with the error id as the message; a missing user is sent
    		// as userId 0.
    		postData.add(new BasicNameValuePair("type", "2"));
    		postData.add(new BasicNameValuePair("userId", user == null ? "0" : user.userId + ""));
    		postData.add(new BasicNameValuePair("message", errorId));
	    	
	        // The callbacks are empty, so the request's outcome is not acted on.
	        BCConnect.asynchCommandRequest(HomeActivity.gMainActivity, R.string.pleaseWait, "SendFeedback", new BCConnectAsynchResult() {
				@Override
				public void onError(String errorMessage) {
				}
				@Override
				public void onSuccess(JSONObject result) throws JSONException {
				}
				@Override
				public void redirectToLogin() {
				}
	    	}, postData);
    	}
    }
    
    @Override
    protected void onMessage(final Intent intent) {
        // A null intent or null extras leaves msg null, so no notification is posted, but the sync
        // below still runs when an activity is visible.
        final Bundle extras = (intent == null) ? null : intent.getExtras();
        String msg = extras == null ? null : extras.getString("message");
        if (intent == null)
        	BCUtils.log(Level.INFO, "Intent is null");
        if (extras == null)
            BCUtils.log(Level.INFO, "extras is null");

        BCUtils.log(Level.INFO, "ADM Message Received "+(msg == null ? "(null)" : msg));

		if (msg != null && msg.length() > 0) {
			sendNotification(msg);
		}
		if (BCActivity.activityVisible) {
			BCSynchronizer.getSynchronizer().synchronizeNow();
		}
    }
    
	private void sendNotification(String msg) {
		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(this, HomeActivity.class);
		intent.putExtra("fromNotification", true);
		// Request code 0 with no flags, so tapping any of these notifications opens HomeActivity
		// with the fromNotification extra.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		int icon = BCPreferences.isDailyConnect() ? R.drawable.icon_dc_2 : R.drawable.icon_bc_2;

		// Only the sound setting is applied to ADM notifications
		boolean withSound = BCPreferences.getBooleanSettings("NotificationsSound", true);
		BCPreferences.getBooleanSettings("NotificationsVibrate", true);

		int defaults = 0;
		if (withSound)
			defaults |= Notification.DEFAULT_SOUND;
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(icon)
				.setContentTitle(BCPreferences.getAppName())
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg).setAutoCancel(true).setDefaults(defaults)
				.setContentIntent(contentIntent);
		
		// Notification id cycles so that several notifications can be shown at once
		int msgCounter = (int)BCPreferences.getLongSettings("NotificationsId", 1);
		mNotificationManager.notify(msgCounter, mBuilder.build());
		// Worked ids: stored 65000 is used and 65001 is stored next, then 65001 is used and 1 is
		// stored next, so ids run from 1 through 65001.
		BCPreferences.setLongSettings("NotificationsId", msgCounter <= 65000 ? msgCounter + 1 : 1);
	}

}
