// Stand-in for Amazon Device Messaging: the handler service base; dispatches ADM intents to the callbacks.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

	protected ADMMessageHandlerBase(String name) {
		super(name);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (intent == null || !ADM.ACTION_REGISTRATION.equals(intent.getAction()))
			onMessage(intent);
		else if (intent.hasExtra(ADM.EXTRA_ERROR))
			onRegistrationError(intent.getStringExtra(ADM.EXTRA_ERROR));
		else if (intent.hasExtra(ADM.EXTRA_UNREGISTERED))
			onUnregistered(intent.getStringExtra(ADM.EXTRA_UNREGISTERED));
		else
			onRegistered(intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
	}

	protected abstract void onMessage(Intent intent);

	protected abstract void onRegistered(String registrationId);

	protected abstract void onRegistrationError(String errorId);

	protected abstract void onUnregistered(String registrationId);
}
