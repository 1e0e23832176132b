// Stand-in for Google Play services (location): a location request with default settings.
package com.google.android.gms.location;

public class LocationRequest {
	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}
}
