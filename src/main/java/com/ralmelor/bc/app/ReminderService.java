/*
 * Runs when a scheduled alarm fires, reads the serialized reminder data from the intent and alerts
 * the user. If no app activity is visible, it posts a system notification. Otherwise it shows an
 * in-app dialog with sound and vibration, and falls back to the system notification if that fails.
 * The reminder is removed from ReminderManager's map before either alert is shown.
 */
package com.ralmelor.bc.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ralmelor.bc.R;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.utils.BCUtils;

public class ReminderService extends Service {
    private final IBinder mBinder = new ServiceBinder();
    
    /**
     * A fixed id, so each new system notification replaces the one before it.
     */
    private static final int NOTIFICATION = 123;
    
    /**
     * ReminderManager sets this extra to true on every alarm intent, and start intents without it
     * are ignored.
     */
    public static final String INTENT_NOTIFY = "com.ralmelor.INTENT_NOTIFY";
    
    @Override
    public void onCreate() {
        Log.i("NotifyService", "onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
        if (intent != null && intent.getBooleanExtra(INTENT_NOTIFY, false)) {
        	byte[] data = intent.getByteArrayExtra("com.ralmelor.reminder.data");
            ReminderAlarmData reminderData = null;
            if (data != null) {
                reminderData = (ReminderAlarmData) BCUtils.deserialize(data);
            }
            if (reminderData != null) {
                showNotification(reminderData);
            }
        }
        
        // If the system kills the service, it is not restarted with a null intent.
        return START_NOT_STICKY;
    }
 
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    private void showNotification(ReminderAlarmData data) {
    	CharSequence title;
    	CharSequence msg;
    	if (data.isAlarm) {
    		// The %CATEGORY%, %KID_NAME%, %NAME% and %DURATION% placeholders are filled with the
    		// kid's name, the category label and, for alarms, the stored display duration.
    		title = BCUtils.getLabel(R.string.AlarmDialogTitle).replace("%CATEGORY%", ReminderManager.getReminderTextForKey(data.category, false));
    		msg = BCUtils.getLabel(R.string.AlarmDialogMessage)
    				.replace("%KID_NAME%", data.kidName)
    				.replace("%CATEGORY%", ReminderManager.getReminderTextForKey(data.category, false))
    				.replace("%DURATION%", String.valueOf(data.displayDuration));
    	} else {
    		title = BCUtils.getLabel(R.string.ReminderTitle);
    		msg = BCUtils.getLabel(R.string.ReminderNotif)
    				.replace("%NAME%", data.kidName)
    				.replace("%CATEGORY%", ReminderManager.getReminderTextForKey(data.category, false));
    	}
    	
    	ReminderManager.notificationRaised(data);
    	
		// showAlertNotification returns false when an exception stopped it, and the user then gets
		// the system notification instead.
		if(!BCActivity.activityVisible) {
			showSystemNotification(title, msg, data.nonStopSound);
		} else {
			boolean success = showAlertNotification(title, msg, data.nonStopSound);
			if (!success) {
				showSystemNotification(title, msg, data.nonStopSound);
			}
		}
    }
    
    private void showSystemNotification(CharSequence title, CharSequence msg, boolean nonStopSound) {
    	int resourceIconId = !BCPreferences.isDailyConnect() ? R.drawable.icon : R.drawable.icon_dc;
		// Tapping opens HomeActivity. FLAG_AUTO_CANCEL clears the notification on tap, and
		// FLAG_INSISTENT repeats its sound until the user acts on it.
		PendingIntent contentIntent = PendingIntent.getActivity(ReminderService.this, 0, new Intent(ReminderService.this, HomeActivity.class), 0);
        Notification notification = new NotificationCompat.Builder(ReminderService.this)
                .setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(resourceIconId)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		if (nonStopSound) {
			notification.flags |= Notification.FLAG_INSISTENT;
		}
		notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		mNM.notify(NOTIFICATION, notification);
    }
    
    /**
     * Shared by the dialog's click listener and the sound loop. The loop keeps replaying while
     * this is false, and the click sets it to true.
     */
    boolean endNonStopSound = false;
    private boolean showAlertNotification(CharSequence title, CharSequence msg, final boolean nonStopSound) {
    	boolean success = false;
    	try {
    		final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	    	endNonStopSound = false;
	    	Activity activityToUse = BCActivity.topMostActivity;
	        // Falls back to the main home activity when there is no top activity or it is
	        // finishing.
	        if (activityToUse == null || activityToUse.isFinishing()) {
	        	activityToUse = HomeActivity.gMainActivity;
	        }
	        BCUtils.showAlert(activityToUse, msg.toString(), title.toString(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (vibrator != null) {
						vibrator.cancel();
					}
					endNonStopSound = true;
					ReminderService.this.stopSelf();
				}
			});
	    	try {
	    		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    		final Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), sound);
	    		if (nonStopSound) {
	    			// Replays the ringtone every 1000 ms until the dialog is dismissed, and the
	    			// first run plays at once.
	    			final Handler handler = new Handler();
	    			Runnable runnable = new Runnable () {
	    				@Override
						public void run() {
	    					if (!endNonStopSound) {
	    						ringtone.play();
	    						handler.postDelayed(this, 1000);
	    					}
	    				}
	    			};
	    			runnable.run();
	    		} else {
	    			ringtone.play();
	    		}
	    	} catch (Exception e) {}
			// Pattern {0, 500, 1500} with repeat index 0 vibrates for 500 ms, pauses for 1500 ms
			// and loops until the dialog click cancels it. Otherwise there is a single 500 ms
			// buzz.
			if (nonStopSound) {
				long[] pattern = {0, 500, 1500};
				vibrator.vibrate(pattern, 0);
			} else {
				vibrator.vibrate(500);
			}
			success = true;
    	} catch (Exception e) {}
		
		return success;
    }
	
	/**
	 * Gives a bound client the running service instance.
	 */
	public class ServiceBinder extends Binder {
	    ReminderService getService() {
	        return ReminderService.this;
	    }
	}
}
