/*
 * Stand-in for com.google.android.gms.maps.MapView (Google Play services maps), which no reachable
 * repository serves. Written from its callers (CMap, CFormGPS, and SupportMapFragment here): the
 * constructors, the lifecycle calls and getMap. A plain renderer: it draws the GoogleMap's lines
 * and markers as flat shapes on a grid coloured by map type, and turns taps into the marker-click,
 * info-window, info-window-click and map-click callbacks, a long press on a draggable marker into a
 * drag, a drag elsewhere into a pan and a pinch into a zoom.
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
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

public class MapView extends FrameLayout {

	private final GoogleMap map;
	private final float density;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleGestureDetector;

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
		scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {

				map.cameraZoom = GoogleMap.clampZoom(map.cameraZoom + (float) (Math.log(detector.getScaleFactor()) / Math.log(2)));
				invalidate();
				return true;
			}
		});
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
		hideInfoWindow();
	}

	public GoogleMap getMap() {

		return map;
	}

	private boolean isRunning() {

		return created && resumed;
	}

	/**
	 * Builds the marker's info window from the adapter (or the default one with its title) and keeps
	 * it as a still image above the marker, as the maps library does: later changes to the view do
	 * not show until the window is opened again.
	 */
	void showInfoWindow(Marker marker) {

		View window = null;
		GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
		if (adapter != null) {
			window = adapter.getInfoWindow(marker);
			if (window == null) {
				View contents = adapter.getInfoContents(marker);
				if (contents != null) {
					window = frame(contents);
				}
			}
		}
		if (window == null && marker.getTitle() != null) {
			TextView text = new TextView(getContext());
			String snippet = marker.getSnippet();
			text.setText(snippet == null || snippet.length() == 0 ? marker.getTitle() : marker.getTitle() + "\n" + snippet);
			text.setTextColor(Color.BLACK);
			window = frame(text);
		}
		infoWindowMarker = null;
		infoWindowBitmap = null;
		if (window != null) {
			int widthSpec = getWidth() > 0 ? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			window.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
			if (window.getWidth() > 0 && window.getHeight() > 0) {
				Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
				window.draw(new Canvas(bitmap));
				infoWindowMarker = marker;
				infoWindowBitmap = bitmap;
			}
		}
		invalidate();
	}

	void hideInfoWindow() {

		infoWindowMarker = null;
		infoWindowBitmap = null;
		invalidate();
	}

	/**
	 * The default frame of info window contents: a white rounded box.
	 */
	private View frame(View contents) {

		FrameLayout frame = new FrameLayout(getContext());
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.WHITE);
		background.setStroke((int) density, Color.GRAY);
		background.setCornerRadius(4 * density);
		frame.setBackground(background);
		int padding = (int) (8 * density);
		frame.setPadding(padding, padding, padding, padding);
		frame.addView(contents, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return frame;
	}

	private float pinRadius() {

		return 10 * density;
	}

	/**
	 * Where the marker is drawn: its image (or pin) stands with its bottom centre on the point.
	 */
	private RectF markerBounds(Marker marker) {

		PointF point = map.toScreen(marker.getPosition());
		BitmapDescriptor icon = marker.getIcon();
		Bitmap bitmap = icon != null ? icon.getBitmap() : null;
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

	private float controlSize() {

		return 40 * density;
	}

	private RectF zoomInBounds() {

		float size = controlSize();
		float margin = 8 * density;
		return new RectF(getWidth() - margin - size, getHeight() - margin - 2 * size, getWidth() - margin, getHeight() - margin - size);
	}

	private RectF zoomOutBounds() {

		float size = controlSize();
		float margin = 8 * density;
		return new RectF(getWidth() - margin - size, getHeight() - margin - size, getWidth() - margin, getHeight() - margin);
	}

	private RectF myLocationBounds() {

		float size = controlSize();
		float margin = 8 * density;
		return new RectF(getWidth() - margin - size, margin, getWidth() - margin, margin + size);
	}

	private boolean isMyLocationButtonShown() {

		return map.myLocationEnabled && map.getUiSettings().myLocationButtonEnabled;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		if (!isRunning()) {
			canvas.drawColor(Color.LTGRAY);
			return;
		}
		boolean dark = map.mapType == GoogleMap.MAP_TYPE_SATELLITE || map.mapType == GoogleMap.MAP_TYPE_HYBRID;
		canvas.drawColor(backgroundColor(map.mapType));
		drawGrid(canvas, dark ? 0x40ffffff : 0x30000000);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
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

		for (Marker marker : map.markers) {
			RectF bounds = markerBounds(marker);
			BitmapDescriptor icon = marker.getIcon();
			if (icon != null && icon.getBitmap() != null) {
				canvas.drawBitmap(icon.getBitmap(), null, bounds, null);
			} else {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.HSVToColor(new float[] { icon != null ? icon.getHue() : 0, 1, 1 }));
				canvas.drawCircle(bounds.centerX(), bounds.centerY(), pinRadius(), paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(density);
				paint.setColor(Color.BLACK);
				canvas.drawCircle(bounds.centerX(), bounds.centerY(), pinRadius(), paint);
			}
		}

		Location myLocation = map.getMyLocation();
		if (myLocation != null) {
			PointF point = map.toScreen(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xff2a7de1);
			canvas.drawCircle(point.x, point.y, 6 * density, paint);
		}

		if (infoWindowMarker != null) {
			RectF bounds = infoWindowBounds();
			canvas.drawBitmap(infoWindowBitmap, bounds.left, bounds.top, null);
		}

		if (map.getUiSettings().zoomControlsEnabled) {
			RectF zoomIn = zoomInBounds();
			RectF zoomOut = zoomOutBounds();
			drawButton(canvas, zoomIn);
			drawButton(canvas, zoomOut);
			float arm = controlSize() / 4;
			canvas.drawLine(zoomIn.centerX() - arm, zoomIn.centerY(), zoomIn.centerX() + arm, zoomIn.centerY(), paint);
			canvas.drawLine(zoomIn.centerX(), zoomIn.centerY() - arm, zoomIn.centerX(), zoomIn.centerY() + arm, paint);
			canvas.drawLine(zoomOut.centerX() - arm, zoomOut.centerY(), zoomOut.centerX() + arm, zoomOut.centerY(), paint);
		}
		if (isMyLocationButtonShown()) {
			RectF button = myLocationBounds();
			drawButton(canvas, button);
			canvas.drawCircle(button.centerX(), button.centerY(), controlSize() / 4, paint);
		}
	}

	/**
	 * A white square with a grey border; leaves the paint set for the dark grey sign on it.
	 */
	private void drawButton(Canvas canvas, RectF bounds) {

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawRect(bounds, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(density);
		paint.setColor(Color.GRAY);
		canvas.drawRect(bounds, paint);
		paint.setStrokeWidth(3 * density);
		paint.setColor(Color.DKGRAY);
	}

	private static int backgroundColor(int mapType) {

		switch (mapType) {
		case GoogleMap.MAP_TYPE_NORMAL:
			return 0xffeeeae0;
		case GoogleMap.MAP_TYPE_SATELLITE:
			return 0xff2e4a33;
		case GoogleMap.MAP_TYPE_TERRAIN:
			return 0xffc9ddb6;
		case GoogleMap.MAP_TYPE_HYBRID:
			return 0xff3c4f5f;
		default:
			return 0xffdddddd;
		}
	}

	/**
	 * Lines 64 to 128 dp apart, fixed to the world, so that a pan or a zoom shows.
	 */
	private void drawGrid(Canvas canvas, int color) {

		double worldSize = map.worldSize(map.cameraZoom);
		double spacing = worldSize / Math.pow(2, Math.floor(map.cameraZoom) + 2);
		double originX = getWidth() / 2.0 - GoogleMap.mercatorX(map.cameraTarget.longitude) * worldSize;
		double originY = getHeight() / 2.0 - GoogleMap.mercatorY(map.cameraTarget.latitude) * worldSize;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(density);
		paint.setColor(color);
		for (double x = originX + Math.ceil(-originX / spacing) * spacing; x < getWidth(); x += spacing) {
			canvas.drawLine((float) x, 0, (float) x, getHeight(), paint);
		}
		for (double y = originY + Math.ceil(-originY / spacing) * spacing; y < getHeight(); y += spacing) {
			canvas.drawLine(0, (float) y, getWidth(), (float) y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!isRunning()) {
			return false;
		}
		if (draggedMarker != null) {
			GoogleMap.OnMarkerDragListener listener = map.onMarkerDragListener;
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				draggedMarker.setPosition(map.fromScreen(event.getX(), event.getY()));
				invalidate();
				if (listener != null) {
					listener.onMarkerDrag(draggedMarker);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				Marker marker = draggedMarker;
				draggedMarker = null;
				if (listener != null) {
					listener.onMarkerDragEnd(marker);
				}
				break;
			default:
				break;
			}
			return true;
		}
		if (map.getUiSettings().allGesturesEnabled) {
			scaleGestureDetector.onTouchEvent(event);
		}
		gestureDetector.onTouchEvent(event);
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
			if (map.getUiSettings().zoomControlsEnabled && zoomInBounds().contains(x, y)) {
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(map.cameraTarget, map.cameraZoom + 1));
				return true;
			}
			if (map.getUiSettings().zoomControlsEnabled && zoomOutBounds().contains(x, y)) {
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(map.cameraTarget, map.cameraZoom - 1));
				return true;
			}
			if (isMyLocationButtonShown() && myLocationBounds().contains(x, y)) {
				Location location = map.getMyLocation();
				if (location != null) {
					map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
				}
				return true;
			}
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
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			if (!map.getUiSettings().allGesturesEnabled || scaleGestureDetector.isInProgress()) {
				return false;
			}
			// A map inside a scrolling page keeps the drag to itself.
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			map.cameraTarget = map.fromScreen(getWidth() / 2f + distanceX, getHeight() / 2f + distanceY);
			invalidate();
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {

			Marker marker = markerAt(e.getX(), e.getY());
			if (marker != null && marker.isDraggable()) {
				draggedMarker = marker;
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				if (map.onMarkerDragListener != null) {
					map.onMarkerDragListener.onMarkerDragStart(marker);
				}
			}
		}
	}
}
