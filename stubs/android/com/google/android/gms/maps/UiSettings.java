/*
 * Stand-in for com.google.android.gms.maps.UiSettings (Google Play services maps), which no
 * reachable repository serves. Written from its callers (MapFragmentEff, CMap, CFormGPS); the
 * stand-in's MapView reads the settings. All are on until switched off.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	private final MapView view;

	/** Drag to pan and pinch to zoom. */
	boolean allGesturesEnabled = true;
	/** The +/- buttons at the bottom right. */
	boolean zoomControlsEnabled = true;
	/** The button at the top right that centres on the device's location (with the location layer on). */
	boolean myLocationButtonEnabled = true;
	/** The stand-in's map is never rotated, so there is no compass to show; kept for the callers. */
	boolean compassEnabled = true;

	UiSettings(MapView view) {

		this.view = view;
	}

	public void setAllGesturesEnabled(boolean enabled) {

		allGesturesEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {

		zoomControlsEnabled = enabled;
		view.invalidate();
	}

	public void setMyLocationButtonEnabled(boolean enabled) {

		myLocationButtonEnabled = enabled;
		view.invalidate();
	}

	public void setCompassEnabled(boolean enabled) {

		compassEnabled = enabled;
	}
}
