/*
 * Stand-in for com.google.android.gms.maps.UiSettings (Google Play services maps), which no
 * reachable repository serves. Written from its callers (MapFragmentEff, CMap, CFormGPS). The
 * stand-in's map has no pan or zoom gestures, no zoom or my-location buttons and no compass (its
 * MapView takes only taps and the drag of a draggable marker), so these settings change nothing.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	UiSettings() {

	}

	public void setAllGesturesEnabled(boolean enabled) {

	}

	public void setZoomControlsEnabled(boolean enabled) {

	}

	public void setMyLocationButtonEnabled(boolean enabled) {

	}

	public void setCompassEnabled(boolean enabled) {

	}
}
