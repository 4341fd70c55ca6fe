/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services base),
 * which no reachable repository serves. Written from its callers (CMap, CFormGPS): they ask it
 * whether the maps can be shown.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {

	}

	/**
	 * The maps of this build are the stand-in in com.google.android.gms.maps, which is part of the
	 * app itself, so they are always there.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {

		// Always SUCCESS here; the library checks the device's Play services and can report them
		// missing.
		return ConnectionResult.SUCCESS;
	}
}
