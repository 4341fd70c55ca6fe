/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Play services maps), which
 * no reachable repository serves. Written from its callers (MapFragmentEff, CMap, CFormGPS).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {

	}

	/**
	 * Centres on latLng, keeping the zoom.
	 */
	public static CameraUpdate newLatLng(LatLng latLng) {

		return new CameraUpdate(latLng, Float.NaN, null, 0);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {

		return new CameraUpdate(latLng, zoom, null, 0);
	}

	/**
	 * Centres on the bounds at the largest zoom that shows them whole inside the map view less
	 * padding pixels on each side.
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {

		return new CameraUpdate(null, Float.NaN, bounds, padding);
	}
}
