// Stand-in for Google Maps (Play services): a marker kept by the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> owner;
	private final LatLng position;

	public Marker(List<Marker> owner, MarkerOptions options) {
		this.owner = owner;
		this.position = options.getPosition();
	}

	public void remove() {
		owner.remove(this);
	}

	/**
	 * Shows no info window in this stub.
	 */
	public void showInfoWindow() {
	}

	public LatLng getPosition() {
		return position;
	}
}
