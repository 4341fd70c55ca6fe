/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps), which no
 * reachable repository serves. Written from its callers (MapFragmentEff, CFormGPS): showInfoWindow
 * and getPosition; the constructor and the other members serve the stand-in's GoogleMap and
 * renderer (which moves a draggable marker while it is dragged). Equality is identity, as the
 * callers key HashMaps and LruCaches on markers.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

	private final GoogleMap map;
	private LatLng position;
	private final boolean draggable;
	private final BitmapDescriptor icon;

	/**
	 * Made by GoogleMap.addMarker.
	 */
	public Marker(GoogleMap map, MarkerOptions options) {

		this.map = map;
		this.position = options.position;
		this.draggable = options.draggable;
		this.icon = options.icon;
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

	public void setPosition(LatLng position) {

		this.position = position;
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
