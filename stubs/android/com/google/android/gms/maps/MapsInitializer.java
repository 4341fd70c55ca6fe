/*
 * Stand-in for com.google.android.gms.maps.MapsInitializer (Google Play services maps), which no
 * reachable repository serves. Written from its callers (CMap, CFormGPS).
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

	private MapsInitializer() {

	}

	/**
	 * The stand-in's factories need no set-up (they hold no context), so the maps are ready.
	 */
	public static int initialize(Context context) {

		return ConnectionResult.SUCCESS;
	}
}
