// Stand-in for Google Maps (Play services): a map that draws nothing; markers and camera moves are dropped.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
	private final UiSettings uiSettings = new UiSettings();

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		return new Marker();
	}

	public void animateCamera(CameraUpdate update) {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}
}
