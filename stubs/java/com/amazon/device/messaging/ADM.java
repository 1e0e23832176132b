// Stand-in for Amazon Device Messaging: registration gives an opaque id kept per install, sent to the app's ADM receiver.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class ADM {
	static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_ERROR = "error";
	static final String EXTRA_UNREGISTERED = "unregistered";

	private final Context context;

	public ADM(Context context) {
		this.context = context;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("adm_stand_in", Context.MODE_PRIVATE);
	}

	public String getRegistrationId() {
		return prefs().getString(EXTRA_REGISTRATION_ID, null);
	}

	public void startRegister() {
		String id = getRegistrationId();
		if (id == null) {
			// A random UUID made on the device, unlike ADM, whose registration id is issued by
			// Amazon's service.
			id = UUID.randomUUID().toString();
			prefs().edit().putString(EXTRA_REGISTRATION_ID, id).commit();
		}
		Intent i = new Intent(ACTION_REGISTRATION);
		i.setPackage(context.getPackageName());
		i.putExtra(EXTRA_REGISTRATION_ID, id);
		context.sendBroadcast(i);
	}
}
