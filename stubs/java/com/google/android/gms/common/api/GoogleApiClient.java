// Stand-in for Google Play services (common.api): a client that connects at once and calls back onConnected.
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(@Nullable Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(@NonNull ConnectionResult result);
	}

	public static final class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			// The listener is dropped, so connection failures are never reported, unlike Play
			// services.
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, callbacks);
		}
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks;
	private final List<LocationListener> locationListeners = new ArrayList<LocationListener>();
	private boolean connected;

	GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
		this.context = context;
		this.callbacks = callbacks;
	}

	public void connect() {
		if (connected)
			return;
		connected = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// Every connect succeeds without any service, and onConnected gets a null hint.
				if (connected)
					for (ConnectionCallbacks c : callbacks)
						c.onConnected(null);
			}
		});
	}

	public void disconnect() {
		connected = false;
		LocationManager lm = getLocationManager();
		for (LocationListener l : locationListeners)
			lm.removeUpdates(l);
		locationListeners.clear();
	}

	public boolean isConnected() {
		return connected;
	}

	/** For the fused location stand-in: the platform location service of this client's context. */
	public LocationManager getLocationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** For the fused location stand-in: platform listeners to remove on disconnect. */
	public void addLocationListener(LocationListener listener) {
		locationListeners.add(listener);
	}
}
