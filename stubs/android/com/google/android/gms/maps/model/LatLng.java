/*
 * Stand-in for com.google.android.gms.maps.model.LatLng (Google Play services maps), which no
 * reachable repository serves. Written from its callers: only the members they use.
 */
package com.google.android.gms.maps.model;

/**
 * A point on the earth in degrees.
 */
public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {

		this.latitude = latitude;
		this.longitude = longitude;
	}
}
