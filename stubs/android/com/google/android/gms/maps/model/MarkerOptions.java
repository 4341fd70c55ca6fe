/*
 * Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Play services maps), which
 * no reachable repository serves. Written from its callers (MapFragmentEff, CMap, CFormGPS); the
 * getters are read by GoogleMap.addMarker.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	private LatLng position;
	private String title;
	private String snippet;
	private boolean draggable;
	private BitmapDescriptor icon;

	public MarkerOptions() {

	}

	public MarkerOptions position(LatLng position) {

		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {

		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {

		this.snippet = snippet;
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

	public LatLng getPosition() {

		return position;
	}

	public String getTitle() {

		return title;
	}

	public String getSnippet() {

		return snippet;
	}

	public boolean isDraggable() {

		return draggable;
	}

	/**
	 * The icon, or null for the default pin.
	 */
	public BitmapDescriptor getIcon() {

		return icon;
	}
}
