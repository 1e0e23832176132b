// Stand-in for Google Maps (Play services): a marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	BitmapDescriptor() {
	}
}
