/*
 * Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Play services maps), which
 * no reachable repository serves. Written from its callers (MapFragmentEff, CMap, CFormGPS); Marker
 * reads the options set.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	LatLng position;
	boolean draggable;
	BitmapDescriptor icon;

	public MarkerOptions() {

	}

	public MarkerOptions position(LatLng position) {

		this.position = position;
		return this;
	}

	/**
	 * Title and snippet show only in the default info window, which the stand-in does not draw:
	 * the caller that sets them (MapFragmentEff) builds its window with an InfoWindowAdapter.
	 */
	public MarkerOptions title(String title) {

		return this;
	}

	public MarkerOptions snippet(String snippet) {

		return this;
	}

	public MarkerOptions draggable(boolean draggable) {

		this.draggable = draggable;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {

		this.icon = icon;
		return this;
	}
}
