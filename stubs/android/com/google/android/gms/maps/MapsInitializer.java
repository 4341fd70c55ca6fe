/*
 * Stand-in for com.google.android.gms.maps.MapsInitializer (Google Play services maps), which no
 * reachable repository serves. Written from its callers (CMap, CFormGPS).
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public final class MapsInitializer {

	private MapsInitializer() {

	}

	/**
	 * Gives BitmapDescriptorFactory the app's context (for fromAsset); then the maps are ready.
	 */
	public static void initialize(Context context) {

		BitmapDescriptorFactory.initialize(context);
	}
}
