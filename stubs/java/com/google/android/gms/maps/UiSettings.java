// Stand-in for Google Maps (Play services): the map's UI switches (nothing to switch here).
package com.google.android.gms.maps;

public final class UiSettings {
	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setCompassEnabled(boolean enabled) {
	}
}
