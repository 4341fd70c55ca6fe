/*
 * Stand-in for com.google.android.gms.maps.model.LatLngBounds (Google Play services maps), which
 * no reachable repository serves. Written from its callers: only the members they use.
 */
package com.google.android.gms.maps.model;

/**
 * A box between a south-west and a north-east corner.
 */
public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {

		this.southwest = southwest;
		this.northeast = northeast;
	}

	/**
	 * The middle of the box in degrees.
	 */
	public LatLng getCenter() {

		return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2);
	}
}
