/*
 * Forwards each received GCM message intent to GCMIntentService in this package, starting it
 * through WakefulBroadcastReceiver so the device stays awake until that service releases the lock.
 */
package com.ralmelor.bc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM intents and hands them to GCMIntentService, holding a wake lock until the
 * service calls completeWakefulIntent.
 */
public class BCGCMBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The component is built from the running package name, so the intent is sent explicitly
		// to this app's service whatever target it arrived with.
		ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
		startWakefulService(context, intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);
	}
}
