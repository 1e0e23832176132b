// Stand-in for Google Maps (Play services): a camera move.
package com.google.android.gms.maps;

public final class CameraUpdate {
	CameraUpdate() {
	}
}
