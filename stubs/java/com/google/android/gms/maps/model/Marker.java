// Stand-in for Google Maps (Play services): a marker kept by the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> owner;
	private final LatLng position;
	private final String title;
	private boolean infoWindowShown;

	public Marker(List<Marker> owner, MarkerOptions options) {
		this.owner = owner;
		this.position = options.getPosition();
		this.title = options.getTitle();
	}

	public void remove() {
		owner.remove(this);
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
