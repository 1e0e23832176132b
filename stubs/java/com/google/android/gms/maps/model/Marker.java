// Stand-in for Google Maps (Play services): a marker on a map that draws nothing.
package com.google.android.gms.maps.model;

public final class Marker {
	public void remove() {
	}

	public void showInfoWindow() {
	}
}
