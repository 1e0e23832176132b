/*
 * Checks the device state in a fixed order and returns the first reason that applies.
 */
package com.ralmelor.bc.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.ralmelor.bc.ui.enums.SynchTypeError;

/**
 * Tells why a request got no answer from the device's network state.
 */
public class ConnectionDetectorUtils {
	public static SynchTypeError getSynchTypeError(Context context) {
		if (context == null)
			return SynchTypeError.ERROR_GENERAL;
		// Airplane mode is checked first, so it takes precedence over a missing connection.
		if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0)
			return SynchTypeError.AIRPLANE_MODE;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return SynchTypeError.ERROR_GENERAL;
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return SynchTypeError.NO_CONNECTION;
		// When the network is connected, the request itself is taken to have failed.
		return SynchTypeError.SYNCH_FAILED;
	}
}
