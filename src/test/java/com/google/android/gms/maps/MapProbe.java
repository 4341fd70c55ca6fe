/*
 * Test helper that sits in the maps package and reads GoogleMap's markers, polylines, map type and
 * info window adapter directly. It reads MapView's open-window marker and the panorama position by
 * reflection. Taps are sent as a down and up MotionEvent pair at screen points projected from a
 * marker's position.
 */
package com.google.android.gms.maps;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Test helper: reads what the maps stand-in shows and taps it where a user would.
 */
public final class MapProbe {

	private MapProbe() {
	}

	public static List<Marker> markers(GoogleMap map) {

		return map.markers;
	}

	public static List<Polyline> polylines(GoogleMap map) {

		return map.polylines;
	}

	public static int mapType(GoogleMap map) {

		return map.mapType;
	}

	/** The view the map builds for the marker's info window (what it shows as an image). */
	public static View infoContents(GoogleMap map, Marker marker) {

		return map.infoWindowAdapter.getInfoContents(marker);
	}

	/** The marker whose info window is open, or null. */
	public static Marker infoWindowMarker(MapView view) {

		// Reflection by field name: renaming infoWindowMarker breaks this at run time, not at
		// compile time.
		return ReflectionHelpers.getField(view, "infoWindowMarker");
	}

	/** A tap on the marker's pin. */
	public static void tapMarker(MapView view, Marker marker) {

		PointF point = view.getMap().toScreen(marker.getPosition());
		// The tap lands 5 pixels above the marker's projected point, on the pin.
		tap(view, point.x, point.y - 5);
	}

	/** A tap on the open info window, just above the marker's pin. */
	public static void tapInfoWindow(MapView view) {

		Marker marker = infoWindowMarker(view);
		PointF point = view.getMap().toScreen(marker.getPosition());
		// The offset is 30 dp, scaled by density: at density 2.0 it is 60 pixels above the marker,
		// unlike the fixed 5 pixels of tapMarker.
		tap(view, point.x, point.y - 30 * view.getResources().getDisplayMetrics().density);
	}

	public static LatLng panoramaPosition(StreetViewPanorama panorama) {

		return ReflectionHelpers.getField(panorama, "position");
	}

	private static void tap(View view, float x, float y) {

		long now = SystemClock.uptimeMillis();
		// Both events share the same point and the up follows 50 ms later, making a short press
		// with no move.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
