/*
 * Stand-in for com.google.android.gms.maps.model.Polyline (Google Play services maps), which no
 * reachable repository serves. GoogleMap.addPolyline makes it; the callers do not use it further,
 * the stand-in's renderer reads its getters.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final List<LatLng> points;
	private final float width;
	private final int color;

	/**
	 * Copies the options, which callers may build on another thread and reuse.
	 */
	public Polyline(PolylineOptions options) {

		this.points = new ArrayList<LatLng>(options.points);
		this.width = options.width;
		this.color = options.color;
	}

	public List<LatLng> getPoints() {

		return points;
	}

	public float getWidth() {

		return width;
	}

	public int getColor() {

		return color;
	}
}
