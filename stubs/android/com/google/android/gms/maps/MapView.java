/*
 * Stand-in for com.google.android.gms.maps.MapView (Google Play services maps), which no reachable
 * repository serves. Written from its callers (CMap, CFormGPS, and SupportMapFragment here): the
 * constructors, the lifecycle calls and getMap. A plain renderer: it draws the GoogleMap's lines
 * and markers as flat shapes on a ground coloured by map type, and turns taps into the
 * marker-click, info-window, info-window-click and map-click callbacks, and a long press on a
 * draggable marker into a drag.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

public class MapView extends FrameLayout {

	private final GoogleMap map;
	private final float density;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector gestureDetector;

	private boolean created = false;
	private boolean resumed = false;

	private Marker infoWindowMarker;
	private Bitmap infoWindowBitmap;
	private Marker draggedMarker;

	public MapView(Context context) {

		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {

		super(context, attrs);
		// Like the maps library, a map view initializes the maps (MapFragmentEff never calls
		// MapsInitializer itself).
		MapsInitializer.initialize(context);
		density = getResources().getDisplayMetrics().density;
		// Where the parent sets no bound (a scrolling page) the map is one zoom-0 world high.
		setMinimumHeight((int) (256 * density));
		setWillNotDraw(false);
		map = new GoogleMap(this);
		gestureDetector = new GestureDetector(context, new GestureListener());
	}

	/**
	 * Like the surface a map draws on, the view takes all the room its parent allows, also when it
	 * is added with wrap_content (MapFragmentEff adds the fragment's view so; CFormGPS sets it as a
	 * dialog's view).
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/**
	 * The map draws and takes touches only between onCreate + onResume and onPause.
	 */
	public void onCreate(Bundle savedInstanceState) {

		created = true;
	}

	public void onResume() {

		resumed = true;
		invalidate();
	}

	public void onPause() {

		resumed = false;
		invalidate();
	}

	public void onDestroy() {

		created = false;
		resumed = false;
	}

	public GoogleMap getMap() {

		return map;
	}

	private boolean isRunning() {

		return created && resumed;
	}

	/**
	 * Builds the marker's info window from the map's InfoWindowAdapter (the contents go in a plain
	 * white frame) and keeps it as a still image above the marker, as the maps library does: later
	 * changes to the view do not show until the window is opened again. Without an adapter no
	 * window opens (the callers that give their markers a title set one).
	 */
	void showInfoWindow(Marker marker) {

		View window = null;
		if (map.infoWindowAdapter != null) {
			window = map.infoWindowAdapter.getInfoWindow(marker);
			View contents = window == null ? map.infoWindowAdapter.getInfoContents(marker) : null;
			if (contents != null) {
				FrameLayout frame = new FrameLayout(getContext());
				frame.setBackgroundColor(Color.WHITE);
				frame.addView(contents);
				window = frame;
			}
		}
		infoWindowMarker = null;
		infoWindowBitmap = null;
		if (window != null) {
			int widthSpec = getWidth() > 0 ? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			window.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
			if (window.getWidth() > 0 && window.getHeight() > 0) {
				infoWindowBitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
				window.draw(new Canvas(infoWindowBitmap));
				infoWindowMarker = marker;
			}
		}
		invalidate();
	}

	void hideInfoWindow() {

		infoWindowMarker = null;
		infoWindowBitmap = null;
		invalidate();
	}

	private float pinRadius() {

		return 10 * density;
	}

	/**
	 * Where the marker is drawn: its image (or pin) stands with its bottom centre on the point.
	 */
	private RectF markerBounds(Marker marker) {

		PointF point = map.toScreen(marker.getPosition());
		Bitmap bitmap = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
		float width = bitmap != null ? bitmap.getWidth() : 2 * pinRadius();
		float height = bitmap != null ? bitmap.getHeight() : 2 * pinRadius();
		return new RectF(point.x - width / 2, point.y - height, point.x + width / 2, point.y);
	}

	private RectF infoWindowBounds() {

		RectF marker = markerBounds(infoWindowMarker);
		float left = marker.centerX() - infoWindowBitmap.getWidth() / 2f;
		float bottom = marker.top - 2 * density;
		return new RectF(left, bottom - infoWindowBitmap.getHeight(), left + infoWindowBitmap.getWidth(), bottom);
	}

	/**
	 * The topmost marker drawn at the point, or null.
	 */
	private Marker markerAt(float x, float y) {

		for (int i = map.markers.size() - 1; i >= 0; i--) {
			Marker marker = map.markers.get(i);
			if (markerBounds(marker).contains(x, y)) {
				return marker;
			}
		}
		return null;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		if (!isRunning()) {
			canvas.drawColor(Color.LTGRAY);
			return;
		}
		canvas.drawColor(backgroundColor(map.mapType));

		paint.setStyle(Paint.Style.STROKE);
		for (Polyline polyline : map.polylines) {
			Path path = new Path();
			for (LatLng point : polyline.getPoints()) {
				PointF screen = map.toScreen(point);
				if (path.isEmpty()) {
					path.moveTo(screen.x, screen.y);
				} else {
					path.lineTo(screen.x, screen.y);
				}
			}
			paint.setColor(polyline.getColor());
			paint.setStrokeWidth(polyline.getWidth());
			canvas.drawPath(path, paint);
		}

		paint.setStyle(Paint.Style.FILL);
		for (Marker marker : map.markers) {
			RectF bounds = markerBounds(marker);
			BitmapDescriptor icon = marker.getIcon();
			if (icon != null && icon.getBitmap() != null) {
				canvas.drawBitmap(icon.getBitmap(), null, bounds, null);
			} else {
				paint.setColor(Color.HSVToColor(new float[] { icon != null ? icon.getHue() : 0, 1, 1 }));
				// A default marker is drawn as a circle of its hue, where the library draws its
				// pin shape; the circle keeps the pin's box, so it sits above the point.
				canvas.drawCircle(bounds.centerX(), bounds.centerY(), pinRadius(), paint);
			}
		}

		Location myLocation = map.getMyLocation();
		if (myLocation != null) {
			PointF point = map.toScreen(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
			paint.setColor(0xff2a7de1);
			// Only a dot, with no accuracy circle or bearing arrow as the library draws.
			canvas.drawCircle(point.x, point.y, 6 * density, paint);
		}

		if (infoWindowMarker != null) {
			RectF bounds = infoWindowBounds();
			canvas.drawBitmap(infoWindowBitmap, bounds.left, bounds.top, null);
		}
	}

	private static int backgroundColor(int mapType) {

		switch (mapType) {
		case GoogleMap.MAP_TYPE_SATELLITE:
			return 0xff2e4a33;
		case GoogleMap.MAP_TYPE_TERRAIN:
			return 0xffc9ddb6;
		case GoogleMap.MAP_TYPE_HYBRID:
			return 0xff3c4f5f;
		default:
			return 0xffeeeae0;
		}
	}

	/**
	 * While a marker is dragged the finger moves it; else taps and long presses go to the
	 * GestureListener.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!isRunning()) {
			return false;
		}
		if (draggedMarker == null) {
			gestureDetector.onTouchEvent(event);
			return true;
		}
		GoogleMap.OnMarkerDragListener listener = map.onMarkerDragListener;
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			draggedMarker.setPosition(map.fromScreen(event.getX(), event.getY()));
			invalidate();
			if (listener != null) {
				listener.onMarkerDrag(draggedMarker);
			}
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			Marker marker = draggedMarker;
			draggedMarker = null;
			if (listener != null) {
				listener.onMarkerDragEnd(marker);
			}
		}
		return true;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {

			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			float x = e.getX();
			float y = e.getY();
			if (infoWindowMarker != null && infoWindowBounds().contains(x, y)) {
				if (map.onInfoWindowClickListener != null) {
					map.onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
				}
				return true;
			}
			Marker marker = markerAt(x, y);
			if (marker != null) {
				// Without a listener, or when it leaves the click to the map, the map opens the
				// info window and centres on the marker.
				if (map.onMarkerClickListener == null || !map.onMarkerClickListener.onMarkerClick(marker)) {
					marker.showInfoWindow();
					map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
				}
				return true;
			}
			hideInfoWindow();
			if (map.onMapClickListener != null) {
				map.onMapClickListener.onMapClick(map.fromScreen(x, y));
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {

			Marker marker = markerAt(e.getX(), e.getY());
			if (marker != null && marker.isDraggable()) {
				draggedMarker = marker;
				if (map.onMarkerDragListener != null) {
					map.onMarkerDragListener.onMarkerDragStart(marker);
				}
			}
		}
	}
}
