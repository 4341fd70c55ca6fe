/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps), which no
 * reachable repository serves. Written from its callers (MapFragmentEff, CFormGPS): showInfoWindow
 * and getPosition; the constructor and the other getters serve the stand-in's GoogleMap and
 * renderer. Equality is identity, as the callers key HashMaps and LruCaches on markers.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

	private final GoogleMap map;
	private LatLng position;
	private final String title;
	private final String snippet;
	private final boolean draggable;
	private final BitmapDescriptor icon;

	/**
	 * Made by GoogleMap.addMarker.
	 */
	public Marker(GoogleMap map, MarkerOptions options) {

		this.map = map;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
		this.draggable = options.isDraggable();
		this.icon = options.getIcon();
	}

	/**
	 * Opens this marker's info window on its map, closing any other; nothing happens once the map
	 * was cleared.
	 */
	public void showInfoWindow() {

		map.showInfoWindow(this);
	}

	public LatLng getPosition() {

		return position;
	}

	/**
	 * Set while the user drags the marker.
	 */
	public void setPosition(LatLng position) {

		this.position = position;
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
