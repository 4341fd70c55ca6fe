/*
 * Stand-in for com.google.android.gms.maps.model.PolylineOptions (Google Play services maps),
 * which no reachable repository serves. Written from its callers (MapFragmentEff, CMap); Polyline
 * reads the options set.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	final List<LatLng> points = new ArrayList<LatLng>();
	float width = 10;
	int color = 0xff000000;

	public PolylineOptions() {

	}

	/**
	 * The stand-in draws every segment straight on its flat projection; for the short traces of a
	 * page that is the same line as the great circle.
	 */
	public PolylineOptions geodesic(boolean geodesic) {

		return this;
	}

	/**
	 * Line width in screen pixels.
	 */
	public PolylineOptions width(float width) {

		this.width = width;
		return this;
	}

	public PolylineOptions color(int color) {

		this.color = color;
		return this;
	}

	public PolylineOptions add(LatLng point) {

		points.add(point);
		return this;
	}
}
