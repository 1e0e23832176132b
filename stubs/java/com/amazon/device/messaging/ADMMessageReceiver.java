// Stand-in for Amazon Device Messaging: a receiver that hands ADM intents to the app's handler service.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
	private final Class<?> handlerClass;

	public ADMMessageReceiver(Class<?> handlerClass) {
		this.handlerClass = handlerClass;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClass(context, handlerClass));
	}
}
