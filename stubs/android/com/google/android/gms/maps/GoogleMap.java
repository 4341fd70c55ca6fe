/*
 * Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps), which no
 * reachable repository serves. Written from its callers (MapFragmentEff, CMap, CFormGPS): only
 * the members they call, plus showInfoWindow for Marker. It keeps the markers, lines, camera, map
 * type and listeners; its MapView draws them and turns taps into the listeners' callbacks. The
 * projection is flat (degrees scaled evenly) around the camera target; the world is 256 dp wide at
 * zoom 0.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	private static final String TAG = "GoogleMap";

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;
	private static final int WORLD_SIZE_DP = 256;

	public interface OnMarkerClickListener {

		/**
		 * @return true when the listener has handled the click; false lets the map open the
		 *         marker's info window and centre on it
		 */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {

		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {

		void onMapClick(LatLng point);
	}

	public interface OnMarkerDragListener {

		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	/**
	 * Gives the view of a marker's info window: the whole window, or else only its contents to go
	 * in the default frame.
	 */
	public interface InfoWindowAdapter {

		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();

	final List<Marker> markers = new ArrayList<Marker>();
	final List<Polyline> polylines = new ArrayList<Polyline>();
	int mapType = MAP_TYPE_NORMAL;
	boolean myLocationEnabled = false;
	LatLng cameraTarget = new LatLng(0, 0);
	float cameraZoom = MIN_ZOOM;

	InfoWindowAdapter infoWindowAdapter;
	OnInfoWindowClickListener onInfoWindowClickListener;
	OnMarkerClickListener onMarkerClickListener;
	OnMapClickListener onMapClickListener;
	OnMarkerDragListener onMarkerDragListener;

	GoogleMap(MapView view) {

		this.view = view;
	}

	public void setMapType(int type) {

		mapType = type;
		view.invalidate();
	}

	/**
	 * Shows the device's last known location as a dot and lets getMyLocation give it.
	 */
	public void setMyLocationEnabled(boolean enabled) {

		myLocationEnabled = enabled;
		view.invalidate();
	}

	public UiSettings getUiSettings() {

		return uiSettings;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {

		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {

		onInfoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {

		onMarkerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {

		onMapClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {

		onMarkerDragListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {

		Marker marker = new Marker(this, options);
		markers.add(marker);
		view.invalidate();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {

		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		view.invalidate();
		return polyline;
	}

	/**
	 * Removes every marker and line, and closes the info window.
	 */
	public void clear() {

		markers.clear();
		polylines.clear();
		view.hideInfoWindow();
	}

	/**
	 * To bounds: centres on them at the largest zoom that shows them whole inside the view less
	 * the padding on each side.
	 */
	public void moveCamera(CameraUpdate update) {

		if (update.bounds != null) {
			cameraTarget = update.bounds.getCenter();
			// Before layout the width is 0, so this falls back to 1 pixel and the zoom clamps to
			// MIN_ZOOM; the library instead throws IllegalStateException when the map has no size
			// yet.
			double width = Math.max(1, view.getWidth() - 2 * update.padding);
			double height = Math.max(1, view.getHeight() - 2 * update.padding);
			double degreesPerPixel = Math.max((update.bounds.northeast.longitude - update.bounds.southwest.longitude) / width, (update.bounds.northeast.latitude - update.bounds.southwest.latitude) / height);
			cameraZoom = clampZoom((float) (-Math.log(degreesPerPixel * pixelsPerDegree(0)) / Math.log(2)));
		} else {
			cameraTarget = update.target;
			if (!Float.isNaN(update.zoom)) {
				cameraZoom = clampZoom(update.zoom);
			}
		}
		view.invalidate();
	}

	/**
	 * The stand-in moves the camera at once.
	 */
	public void animateCamera(CameraUpdate update) {

		moveCamera(update);
	}

	/**
	 * Camera moves are never in flight in the stand-in (animateCamera moves at once), so there is
	 * nothing to stop.
	 */
	public void stopAnimation() {

	}

	/**
	 * The newest last known location of the enabled providers while the location layer is on,
	 * else null (also when the app may not read the location).
	 */
	public Location getMyLocation() {

		if (!myLocationEnabled) {
			return null;
		}
		LocationManager locationManager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (SecurityException e) {
			Log.w(TAG, "No location permission: " + e.getMessage());
		}
		return best;
	}

	/**
	 * What Marker.showInfoWindow hands on to; a marker no longer on the map opens nothing.
	 */
	public void showInfoWindow(Marker marker) {

		if (markers.contains(marker)) {
			view.showInfoWindow(marker);
		}
	}

	PointF toScreen(LatLng point) {

		// Latitude and longitude get the same scale, with none of the library's Mercator stretch
		// toward the poles, so shapes far from the equator look flatter than there.
		double scale = pixelsPerDegree(cameraZoom);
		return new PointF((float) (view.getWidth() / 2.0 + (point.longitude - cameraTarget.longitude) * scale), (float) (view.getHeight() / 2.0 - (point.latitude - cameraTarget.latitude) * scale));
	}

	LatLng fromScreen(float x, float y) {

		double scale = pixelsPerDegree(cameraZoom);
		double latitude = cameraTarget.latitude - (y - view.getHeight() / 2.0) / scale;
		return new LatLng(Math.max(-90, Math.min(90, latitude)), cameraTarget.longitude + (x - view.getWidth() / 2.0) / scale);
	}

	private double pixelsPerDegree(float zoom) {

		return WORLD_SIZE_DP * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom) / 360;
	}

	private static float clampZoom(float zoom) {

		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}
}
