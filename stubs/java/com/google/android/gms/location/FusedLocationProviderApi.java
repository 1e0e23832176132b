// Stand-in for Google Play services (location): fused location handed on to android.location.LocationManager.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
	private static final long MIN_TIME_MS = 1000;

	FusedLocationProviderApi() {
	}

	/** The newest last known location of any provider, or null. */
	public Location getLastLocation(GoogleApiClient client) {
		LocationManager lm = client.getLocationManager();
		Location best = null;
		for (String provider : lm.getAllProviders()) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime()))
				best = l;
		}
		return best;
	}

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		LocationManager lm = client.getLocationManager();
		android.location.LocationListener forward = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		client.addLocationListener(forward);
		// The request's settings are ignored. Every platform provider is asked for updates, with a
		// one-second minimum time and no minimum distance.
		for (String provider : lm.getAllProviders())
			lm.requestLocationUpdates(provider, MIN_TIME_MS, 0, forward, Looper.getMainLooper());
	}
}
