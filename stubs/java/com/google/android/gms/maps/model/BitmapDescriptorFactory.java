// Stand-in for Google Maps (Play services): marker icon factory.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	public static final float HUE_RED = 0.0f;

	public static BitmapDescriptor defaultMarker(float hue) {
		// The hue is ignored.
		return new BitmapDescriptor();
	}
}
