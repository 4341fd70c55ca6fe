/*
 * Shows a camera preview with an overlay that places a label for each point of interest at the
 * screen position matching its compass bearing and elevation from the device's location.
 * setArguments loads the points from a JSON config into poisSet. start() registers the
 * accelerometer, magnetometer and a location listener. resetPois() splits the set into a
 * distance-sorted map of labelled points and a list of points already reached, and onDraw projects
 * each visible point using the sensor orientation and the camera's field of view. Touching a
 * label, or choosing from the near-points button, pauses sensors and camera and opens that point's
 * page, and the continue button resumes both. The sensor, location, draw and touch handlers are
 * synchronized on the overlay, so they never interleave.
 */
package com.tallera.android.lib.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmevik.miscandroid.MovingAverage;
import com.tallera.android.lib.R;
import com.tallera.android.lib.fragments.face.AbstractMainActivityFragment;
import com.tallera.android.lib.pages.PageUtil;
import com.tallera.android.lib.pages.map.ar.ArPage;
import com.tallera.android.lib.pages.map.ar.ArPoi;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.view.CameraPreview;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.simple.JSONObject;

@SuppressWarnings("deprecation")
public class ArFragment extends AbstractMainActivityFragment {
	/**
	 * Camera feed shown under the overlay; onDraw reads its camera parameters for the field of
	 * view, and pauseAr/resumeAr stop and start it.
	 */
	private CameraPreview cameraPreview;

	private String titleID;
	
	/**
	 * Inline texts and the precache list come from the ArPage built in setArguments and are
	 * returned unchanged by getInlineTexts and getPrecache.
	 */
	private Map<String, Map<String, String>> inlineTexts;
	
	/**
	 * Every point from the config, kept regardless of distance; duplicates collapse under ArPoi's
	 * equals and hashCode. resetPois filters it again on each location reset.
	 */
	private Set<ArPoi> poisSet = new HashSet<ArPoi>();
	
	private List<String> precacheData = null;
	
	/**
	 * Location status row, filled by start when no fix is known yet and by updateLastLocationInfo
	 * otherwise.
	 */
	private ImageView gpsIcon;
	private TextView gpsText1;
	private TextView gpsText2;
	
	/**
	 * Shown only when at least one point is within reach; resetPois sets its text and click
	 * handler.
	 */
	private View arButton;
	private TextView arText1;
	/**
	 * Its height switches between wrap-content while AR runs and match-parent while paused,
	 * together with the continue button's visibility.
	 */
	private LinearLayout arInfoButtonsLayout;
	private View continueButton;
	
	private OverlayView overlay;
	
	/**
	 * Listens to the accelerometer, magnetometer and location provider and draws a label for each
	 * visible point in onDraw; start and pause attach and detach those listeners.
	 */
	public class OverlayView extends View implements SensorEventListener, LocationListener {
		
		private LocationManager locationManager = null;
		
		private Location lastLocation = null;
		
		/**
		 * Per-axis smoothing of raw sensor readings; start() replaces both arrays with
		 * three-sample windows, so the ten-sample windows only apply before the first start.
		 */
		private MovingAverage[] lastAcceleration = new MovingAverage[] {new MovingAverage(10), new MovingAverage(10), new MovingAverage(10)};
		private MovingAverage[] lastMagnetic = new MovingAverage[] {new MovingAverage(10), new MovingAverage(10), new MovingAverage(10)};
		/**
		 * Azimuth, pitch and roll in radians from SensorManager.getOrientation; null until the
		 * first successful rotation matrix, and onDraw draws nothing while it is null.
		 */
		private float[] orientation = null;
		
		/**
		 * Points within range but not yet reached, mapped to the label view last built for them,
		 * which is null until onDraw builds one. The comparator orders by distance from
		 * lastLocation, nearest first, and needs lastLocation to be non-null whenever keys are
		 * compared.
		 */
		private Map<ArPoi, View> pois = new TreeMap<ArPoi, View>(new Comparator<ArPoi>() {
			@Override
			public int compare(ArPoi object1, ArPoi object2) {
				if (object1.equals(object2)) {
					return 0;
				} else {
					Location poi1 = new Location("myprovider");
					poi1.setLatitude(object1.getLat());
					poi1.setLongitude(object1.getLng());
					poi1.setAltitude(lastLocation.getAltitude() + 3);
					Location poi2 = new Location("myprovider");
					poi2.setLatitude(object2.getLat());
					poi2.setLongitude(object2.getLng());
					poi2.setAltitude(lastLocation.getAltitude() + 3);
					// This is d1 - d2, negative when object1 is nearer, giving -1. Example: 200 m
					// against 500 m gives -300, so -1. Unequal points at the same distance get 1,
					// never 0, so the map keeps both.
					float distanceDifference = -(lastLocation.distanceTo(poi2) - lastLocation.distanceTo(poi1));
					return distanceDifference < 0 ? -1 : 1;
				}
			}
		});
		
		/**
		 * Points within 25 m plus the fix's accuracy; they get no label and are offered through
		 * arButton instead.
		 */
		private List<ArPoi> reachedPois = new ArrayList<ArPoi>();
		
		private static final int MAXIMUM_DISPLAYED_POIS_COUNT = 10;
		
		/**
		 * Points to draw for each 15-degree heading bucket, filled on the first frame that faces a
		 * bucket and cleared by resetPois; later frames facing that bucket draw only the cached
		 * list.
		 */
		private Map<Integer, List<ArPoi>> visiblePoisMap = new HashMap<Integer, List<ArPoi>>();
		
		/**
		 * Per-point moving averages of the horizontal and vertical screen offsets, plus the time
		 * each was last updated so stale averages can be dropped in onDraw.
		 */
		private Map<ArPoi, MovingAverage> poisDx = new HashMap<ArPoi, MovingAverage>();
		private Map<ArPoi, MovingAverage> poisDy = new HashMap<ArPoi, MovingAverage>();
		private Map<ArPoi, Long> poisDxDyTimestamp = new HashMap<ArPoi, Long>();
		
		/**
		 * -1 means not yet read from the camera; onDraw fills both once the camera parameters are
		 * available.
		 */
		private float verticalFOV = -1;
		private float horizontalFOV = -1;
		
		/**
		 * Time of the last redraw triggered by a sensor event, used to throttle invalidate().
		 */
		long sensorInvalidateTimestamp = 0;
		
		private static final float MINIMUM_SCALE = (1/2f); // od 0 do 1
		private static final float MINIMUM_SCALE_DISTANCE = 5000f;
		/**
		 * With both limits equal, scale falls linearly from 1 at 0 m to MINIMUM_SCALE at 5000 m
		 * and stays there beyond.
		 */
		private static final float MAXIMUM_SCALE_DISTANCE = MINIMUM_SCALE_DISTANCE;
		
		public OverlayView(Context context) {
			super(context);
			// contentPaint is declared further down, but its initializer runs before this
			// constructor body, so it already exists here.
			contentPaint.setTextAlign(Paint.Align.CENTER);
			contentPaint.setTextSize(20);
			contentPaint.setColor(Color.RED);
		}
				
		private Paint contentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		private Location poisResetLocation = null;
		
		@Override
		protected synchronized void onDraw(Canvas canvas) {
			// The field of view is read lazily, and nothing is drawn until a camera exists. Once
			// it is known, resetPois rebuilds the point map and clears the heading cache if a
			// location is already known.
			if (verticalFOV == -1 || horizontalFOV == -1) {
				Camera.Parameters parameters;
				try {
					Camera camera = cameraPreview.getCamera();
					if (camera == null) {
						return;
					}
					parameters = camera.getParameters();
				} catch (RuntimeException e) {
					// camera parameters not available yet, try again on next draw
					e.printStackTrace();
					return;
				}
				verticalFOV = parameters.getVerticalViewAngle();
				horizontalFOV = parameters.getHorizontalViewAngle();
				if (lastLocation != null) {
					resetPois();
				}
			}
			// Needs both a sensor orientation and a location; otherwise the frame stays empty.
			if (orientation != null && lastLocation != null) {
				// rotiramo canvas
				canvas.rotate((float) -Math.toDegrees(orientation[2]), (float)canvas.getWidth()/2, (float)canvas.getHeight()/2);
				// ugotovimo v katero smer gledamo
				int direction = (int)(Math.round(Math.toDegrees(orientation[0]) / 15) * 15);
				// Azimuth lies in -180..180, so negative buckets are folded into 0..360. Example:
				// -37° gives round(-2.47) = -2, so -30, stored as 330.
				if (direction < 0) {
					direction = 360 + direction;
				}
				List<ArPoi> visibleList = visiblePoisMap.get(direction);
				boolean shouldRecalibrateAR = false;
				// On the first frame at a heading the list is built from the angular window, and
				// this frame only lays out labels to resolve overlaps without drawing them;
				// drawing starts on the next frame from the cached result.
				if (visibleList == null) {
					visibleList = buildVisiblePois(direction);
					shouldRecalibrateAR = true;
				}
				Map<ArPoi, View> drawnViews = new HashMap<ArPoi, View>();
				List<ArPoi> drawnPois = new ArrayList<ArPoi>();
				// Lists from buildVisiblePois follow the nearest-first order of pois, so nearer
				// labels claim space first during overlap checks.
				for (ArPoi poi : visibleList) {
					Location poiLoc = new Location("myprovider");
					poiLoc.setLatitude(poi.getLat());
					poiLoc.setLongitude(poi.getLng());
					poiLoc.setAltitude(lastLocation.getAltitude() + 3);
					if (poisDxDyTimestamp.containsKey(poi) && System.currentTimeMillis() - poisDxDyTimestamp.get(poi) >= 200) {
						// averages older than 200 ms are dropped and start over
						poisDx.remove(poi);
						poisDy.remove(poi);
					}
					// poiLoc always sits 3 m above the current altitude, so the difference is 3 m.
					// Example at 300 m: sinh(0.01) ≈ 0.01 rad ≈ 0.57°, so ang2 ≈ -0.57°, and dy is
					// pitch minus ang2 in degrees times pixels per vertical degree.
					double altitudeDifference = poiLoc.getAltitude() - lastLocation.getAltitude();
					double toll = Math.sinh(altitudeDifference / lastLocation.distanceTo(poiLoc));
					float ang2 = -(float)(Math.toDegrees(toll) % 360);
					float dy = (float) (canvas.getHeight() / verticalFOV * (Math.toDegrees(orientation[1]) - ang2));
					MovingAverage dyPoi = poisDy.get(poi);
					if (dyPoi == null) {
						dyPoi = new MovingAverage(5);
					}
					dyPoi.add(dy);
					poisDy.put(poi, dyPoi);
					float averageDy = dyPoi.getAverage();
					// bearingTo gives -180..180 like the azimuth, and the difference is wrapped
					// into that range so a point just across north is not placed a full turn away.
					// Example: azimuth -10°, bearing 10° gives -20°. On a 1080 px canvas with a
					// 60° field that is 18 px per degree, so dx = -360, and translating by -dx
					// moves the label 360 px right.
					float ang = lastLocation.bearingTo(poiLoc);
		            float angleDiff = (float)Math.toDegrees(orientation[0]) - ang;
		            if (angleDiff >= 180) angleDiff -= 360;
		            if (angleDiff <= -180) angleDiff += 360;
		            float dx = canvas.getWidth() / horizontalFOV * angleDiff;
		            MovingAverage dxPoi = poisDx.get(poi);
		            if (dxPoi == null) {
		            	dxPoi = new MovingAverage(5);
		            }
					dxPoi.add(dx);
					poisDx.put(poi, dxPoi);
		            float averageDx = dxPoi.getAverage();
		            // Applied before save and undone after restore at the end of the loop, so each
		            // point's offset sits on top of the shared roll rotation only.
		            canvas.translate(-averageDx, -averageDy);
					poisDxDyTimestamp.put(poi, System.currentTimeMillis());
					View poiView;
					canvas.save();
					// Example: at 2500 m the percentage is 0.5 and the scale 0.5 × 0.5 + 0.5 =
					// 0.75; at 0 m it is 1.
					float scale;
					float distanceFromMe = lastLocation.distanceTo(poiLoc);
					if (distanceFromMe >= MAXIMUM_SCALE_DISTANCE) {
						scale = MINIMUM_SCALE;
					} else {
						float scaleSaturation = (1F - MINIMUM_SCALE);
						float distancePercentage = (MAXIMUM_SCALE_DISTANCE - distanceFromMe) / MAXIMUM_SCALE_DISTANCE;
						scale = distancePercentage * scaleSaturation + MINIMUM_SCALE;
					}
					// scale
					canvas.scale(scale, scale, (float)canvas.getWidth()/2, (float)canvas.getHeight()/2);
					// izracunaj velikost views da ker lahko so razlicni in chunaj da scale samo canvas vsej
					poiView = MapFragmentEff.getView(getContext(), poi, null, lastLocation, com.tallera.android.lib.R.layout.ar_infoview, pois.get(poi));
					poiView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					poiView.measure(MeasureSpec.makeMeasureSpec(canvas.getWidth(), MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(canvas.getHeight(), MeasureSpec.UNSPECIFIED));
					poiView.layout(0, 0, poiView.getMeasuredWidth(), poiView.getMeasuredHeight());
					// da centriram se premaknem polovico visine viewa gor
					canvas.translate((canvas.getWidth() - poiView.getMeasuredWidth()) / 2, (canvas.getHeight() - poiView.getMeasuredHeight()) / 2);
					// collision detection ki bo tut stailal tag
					RectF viewBoundingRect = new RectF(0, 0, poiView.getMeasuredWidth(), poiView.getMeasuredHeight());
					// Maps the label rectangle through the whole canvas transform (rotation,
					// offset, scale and centring). The resulting region becomes the view's tag,
					// used for the overlap checks below and for hit tests in onTouchEvent.
					canvas.getMatrix().mapRect(viewBoundingRect);
					Region viewBoundingRegion = new Region((int)viewBoundingRect.left, (int)viewBoundingRect.top, (int)viewBoundingRect.right, (int)viewBoundingRect.bottom);
					boolean drawView = true;
					// Overlap checks run only on the recalibration frame, against labels already
					// placed this frame that carry a region. An intersection covering more than
					// half of either label's area hides this one, and so does any intersection
					// once ten labels are placed. Example: two 100×40 labels 30 px apart share
					// 70×40, a ratio of 0.7, so the farther one is hidden.
					if (shouldRecalibrateAR) {
						for (ArPoi poiComparison : drawnViews.keySet()) {
							View poiViewComparison = drawnViews.get(poiComparison);
							if (poiViewComparison == null || poiViewComparison.getTag() == null) {
								continue;
							}
							Region poiRegionComparison = (Region) poiViewComparison.getTag();
							if (poiRegionComparison == null) {
								continue;
							}
							Rect poiComparisonBounds = new Rect(poiRegionComparison.getBounds());
							if (Rect.intersects(viewBoundingRegion.getBounds(), poiComparisonBounds)) {
								Rect base1 = viewBoundingRegion.getBounds();
								float area1 = Math.abs(base1.right - base1.left) * Math.abs(base1.top - base1.bottom);
								float area2 = Math.abs(poiComparisonBounds.right - poiComparisonBounds.left) * Math.abs(poiComparisonBounds.top - poiComparisonBounds.bottom);
								poiComparisonBounds.intersect(viewBoundingRegion.getBounds());
								Rect base3 = new Rect(poiComparisonBounds);
								float area3 = Math.abs(base3.right - base3.left) * Math.abs(base3.top - base3.bottom);
								float ratio = area3/area2;
								float ratio2 = area3/area1;
								if (Math.max(ratio, ratio2) > 0.5F || drawnPois.size() >= MAXIMUM_DISPLAYED_POIS_COUNT) {
									drawView = false;
									break;
								}
							}
						}
					}
					// On later frames the view is drawn. On the recalibration frame the point is
					// only recorded at the front of the list, so the cached list runs farthest
					// first and nearer labels are drawn over farther ones.
					if (drawView) {
						poiView.setTag(viewBoundingRegion);
						if (!shouldRecalibrateAR) {
							poiView.draw(canvas);
						} else {
							drawnPois.add(0, poi);
						}
					} else {
						// A null tag keeps the view out of later overlap checks and touch hits.
						poiView.setTag(null);
					}
					drawnViews.put(poi, poiView);
					canvas.restore();
					canvas.translate(averageDx, averageDy);
				}
				// Each handled point is removed and put back with its new view, so pois holds this
				// frame's view and region for touches and for the next getView call.
				for (ArPoi p : drawnViews.keySet()) {
					View poiView = drawnViews.get(p);
					pois.remove(p);
					pois.put(p, poiView);
				}
				if (shouldRecalibrateAR) {
					visiblePoisMap.put(direction, drawnPois);
				}
			}
		}
		
		/**
		 * Keeps points whose bearing lies within half the wider field of view plus 30 degrees on
		 * each side of the heading; the window may wrap through north. Example: heading 0 with a
		 * 60-degree field gives 300..60, so the wrapped branch keeps bearings of 300 or more and
		 * 60 or less.
		 */
		private List<ArPoi> buildVisiblePois(float degreeDirection) {
			List<ArPoi> visibleArea = new ArrayList<ArPoi>();
			for (ArPoi p : pois.keySet()) {
				Location poiLoc = new Location("myprovider");
				poiLoc.setLatitude(p.getLat());
				poiLoc.setLongitude(p.getLng());
				poiLoc.setAltitude(lastLocation.getAltitude() + 3);
				float alphaAngle = lastLocation.bearingTo(poiLoc);
				// bearingTo returns -180..180; converted to 0..360 to match the heading buckets.
				if (alphaAngle < 0) {
					alphaAngle = 360 + alphaAngle;
				}
				// prebermo camero range in ugotovimo nas 0 start point
				float wideness = Math.max(horizontalFOV, verticalFOV);
				float referenceAngle1 = degreeDirection - (wideness/2 + 30);
				float referenceAngle2 = degreeDirection + (wideness/2 + 30);
				if (referenceAngle1 < 0) {
					referenceAngle1 = 360 + referenceAngle1;
				}
				if (referenceAngle2 > 360) {
					referenceAngle2 = referenceAngle2 - 360;
				}
				if (referenceAngle1 < referenceAngle2) {
					if (referenceAngle1 <= alphaAngle && alphaAngle <= referenceAngle2) {
						visibleArea.add(p);
					}
				} else if (referenceAngle1 > referenceAngle2) {
					if (alphaAngle >= referenceAngle1 || alphaAngle <= referenceAngle2) {
						visibleArea.add(p);
					}
				}
			}
			return visibleArea;
		}
		
		/**
		 * Fresh three-sample averages make orientation come from new readings after each pause.
		 * Sensor registration results go to standard output.
		 */
		@SuppressLint("MissingPermission")
		public synchronized void start() {
			SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
			Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			lastMagnetic = new MovingAverage[] {new MovingAverage(3), new MovingAverage(3), new MovingAverage(3)};
			lastAcceleration = new MovingAverage[] {new MovingAverage(3), new MovingAverage(3), new MovingAverage(3)};
			System.out.println("ACCELETOMETER: " + sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL));
			System.out.println("MAGNETIC SENSOR: " + sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL));
			// All location work sits in one try, so any Throwable there is swallowed while the
			// sensors stay registered.
			try {
				locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
				criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
				criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
				// Only enabled providers are considered; a null result skips the last-known fix.
				String provider = locationManager.getBestProvider(criteria, true);
				if (provider != null) {
					Location lastKnown = locationManager.getLastKnownLocation(provider);
					if (lastKnown != null) {
						// vzemi zadnjo lokacijo samo ce je starostno v 10 min osebju
						if ((System.currentTimeMillis() - lastKnown.getTime()) <= 10 * 60 * 1000) {
							lastLocation = lastKnown;
						}
					}
				}
				// With a fix, points and status rows are built at once; without one, the status
				// row says whether GPS is on.
				if (lastLocation != null) {
					resetPois();
				} else {
					StringManager sm = StringManager.getInstance();
					if(locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
						gpsText1.setText(sm.getString("ar_getting_location"));
					} else {
						gpsText1.setText(sm.getString("ar_cannot_find_location"));
					}
				}
				// Updates arrive at most every 5 s and only after moving 3 m.
				locationManager.requestLocationUpdates(provider, 5000, 3, this);
			} catch (Throwable e) {
				// nimamo locationservica, ni fouda
			}			
		}
		
		/**
		 * removeUpdates sits in a try because locationManager stays null if start never reached
		 * it; the sensors are unregistered either way.
		 */
		@SuppressLint("MissingPermission")
		public synchronized void pause() {
			try {
				locationManager.removeUpdates(this);
			} catch (Throwable e ) {
				// nimamo locationservica, ni fouda
			}
			((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
		}
		
		// reset points glede na trenutno lokacijo
		private void resetPois() {
			// Requires lastLocation. Points beyond 15 km are dropped, those within 25 m plus
			// accuracy are marked reached, and the rest go into pois with no view yet. Example:
			// accuracy 10 m gives a 35 m reach radius. Clearing the offset averages and heading
			// cache makes the overlay recompute everything for the new position.
			pois.clear();
			reachedPois.clear();
			poisDx.clear();
			poisDy.clear();
			visiblePoisMap.clear();
			for (ArPoi poi : poisSet) {
				Location poiLoc = new Location("myprovider");
				poiLoc.setLatitude(poi.getLat());
				poiLoc.setLongitude(poi.getLng());
				poiLoc.setAltitude(lastLocation.getAltitude() + 3);
				float distance = lastLocation.distanceTo(poiLoc);
				if (distance <= 15000) {
					if (distance <= 25 + lastLocation.getAccuracy()) {
						reachedPois.add(poi);
					} else {
						pois.put(poi, null);
					}
				}
			}
			// Kept so onLocationChanged can measure movement and compare accuracy against this
			// reset.
			poisResetLocation = lastLocation;
			StringManager sm = StringManager.getInstance();
			if (!reachedPois.isEmpty()) {
				// With one reached point the button shows its title and opens its page after
				// pausing AR. With several it shows the count, and a click opens a dialog listing
				// their titles under the position at three decimals.
				if (reachedPois.size() == 1) {
					
					arText1.setText(sm.getString("ar_near_points", sm.getString(reachedPois.get(0).getTitle())));
					arButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							pauseAr();
							getMainActivity().showPage(reachedPois.get(0).getTarget(), reachedPois.get(0).getData(), ArFragment.this);
						}
					});
				} else {
					arText1.setText(sm.getString("ar_near_points", reachedPois.size() + "" ));
					arButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
							CharSequence[] strings = new CharSequence[reachedPois.size()];
							StringManager sm = StringManager.getInstance();
							for (int i = 0; i < strings.length; i++) {
								strings[i] = sm.getString(reachedPois.get(i).getTitle());
							}
							ad.setSingleChoiceItems(new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_list_item_1, strings), -1, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									pauseAr();
									getMainActivity().showPage(reachedPois.get(which).getTarget(), reachedPois.get(which).getData(), ArFragment.this);
									dialog.dismiss();
								}
							});
							Map<String, String> map = new HashMap<String, String>();
							map.put("lat", String.format("%.3f", lastLocation.getLatitude()));
							map.put("lng", String.format("%.3f", lastLocation.getLongitude()));
							ad.setTitle(sm.getString("ar_location_lat_lng", map));
							ad.create().show();
						}
					});
					
				}
				arButton.setVisibility(View.VISIBLE);
			} else {
				arButton.setVisibility(View.GONE);
			}
			updateLastLocationInfo();
		}
		
		/**
		 * Requires lastLocation; shows the position at five decimals.
		 */
		private void updateLastLocationInfo() {
			StringManager sm = StringManager.getInstance();
			gpsIcon.setImageResource(R.drawable.ic_action_gps_on);
			Map<String, String> map = new HashMap<String, String>();
			map.put("lat", String.format("%.5f", lastLocation.getLatitude()));
			map.put("lng", String.format("%.5f", lastLocation.getLongitude()));
			gpsText1.setText(sm.getString("ar_location_lat_lng", map));
			gpsText1.setVisibility(View.VISIBLE);
			
			gpsText2.setTextColor(Color.WHITE);
			if (pois.isEmpty()) {
				// With no points in range the text stays white and reports the accuracy.
				gpsText2.setText(sm.getString("ar_no_pois_found", lastLocation.getAccuracy()));
			} else {
				// Colours the accuracy text from green to red: ratio = (accuracy − 1) / 50,
				// clamped to 0..1, then hue = 120 − 120 × ratio. Example: 26 m gives 0.5 and hue
				// 60, yellow; 1 m or better is green, 51 m or worse is red.
				float accuracyRatio = (lastLocation.getAccuracy()-1) / 50.0f;
				if (accuracyRatio < 0) {
					accuracyRatio = 0;
				}
				if (accuracyRatio > 1) {
					accuracyRatio = 1;
				}
				float hue = 120 - accuracyRatio*120;
				gpsText2.setTextColor(Color.HSVToColor(new float[] {hue, 1f, 1f}));
				gpsText2.setText(sm.getString("ar_location_accuracy", lastLocation.getAccuracy()));
			}
			gpsText2.setVisibility(View.VISIBLE);
		}
		
		/**
		 * Feeds the reading into its sensor's axis averages, then builds the orientation from both
		 * smoothed vectors.
		 */
		@Override
		public synchronized void onSensorChanged(SensorEvent event) {
			switch (event.sensor.getType()) {
		        case Sensor.TYPE_ACCELEROMETER:
		        	lastAcceleration[0].add(event.values[0]);
		        	lastAcceleration[1].add(event.values[1]);
		        	lastAcceleration[2].add(event.values[2]);
		        	break;
		        case Sensor.TYPE_MAGNETIC_FIELD:
		        	lastMagnetic[0].add(event.values[0]);
		        	lastMagnetic[1].add(event.values[1]);
		        	lastMagnetic[2].add(event.values[2]);
		        	break;
		    }
			// This local R hides the resource class R inside this method.
			float[] R = new float[9];
			// getRotationMatrix returns false when the readings give no rotation, and orientation
			// then keeps its previous value.
			if (SensorManager.getRotationMatrix(R, null, new float[] {lastAcceleration[0].getAverage(), lastAcceleration[1].getAverage(), lastAcceleration[2].getAverage()}, 
					new float[] {lastMagnetic[0].getAverage(), lastMagnetic[1].getAverage(), lastMagnetic[2].getAverage()})) {
				float[] outR = new float[9];
				WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
				// Remaps the axes by display rotation so azimuth and pitch follow the camera's
				// viewing direction in each screen orientation.
				switch(wm.getDefaultDisplay().getRotation()) {
					case Surface.ROTATION_0:
						SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
						break;
					case Surface.ROTATION_90:
						SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X, outR);
						break;
					case Surface.ROTATION_180:
						SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Z, outR);
						break;
					case Surface.ROTATION_270:
						SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_X, outR);
						break;
				}
				
				// A new array is assigned each time rather than writing into the old one.
				orientation = new float[3];
				SensorManager.getOrientation(outR, orientation);
				if (System.currentTimeMillis() - sensorInvalidateTimestamp >= 75) {
					// redraw at most every 75 ms
					invalidate();
					sensorInvalidateTimestamp = System.currentTimeMillis();
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public synchronized void onLocationChanged(Location location) {
			// Without an earlier reset the distance is MAX_VALUE, so the || short-circuits and
			// poisResetLocation is never read while null. Example: after a reset at 20 m accuracy,
			// a fix 2 m away with 12 m accuracy triggers a reset, while one with 25 m only
			// refreshes the status rows.
			float distanceFromLastUsedPosition = (poisResetLocation == null ? Float.MAX_VALUE : poisResetLocation.distanceTo(location));
			lastLocation = location;
			if (distanceFromLastUsedPosition > 5 || lastLocation.getAccuracy() < poisResetLocation.getAccuracy()) {
				// 5m od prejsnje lokacije
				resetPois();
				invalidate();
			} else {
				updateLastLocationInfo();
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// dont care
		}

		@Override
		public void onProviderEnabled(String provider) {
			// dont care
		}

		@Override
		public void onProviderDisabled(String provider) {
			// dont care
		}
		
		/**
		 * Hit tests use the regions stored as view tags in onDraw and walk pois nearest first, so
		 * the nearest label under the finger wins. DOWN and MOVE clear all highlights, then mark
		 * the hit; UP opens the hit point's page.
		 */
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public synchronized boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					for (ArPoi p : pois.keySet()) {
						View poiView = pois.get(p);
						if (poiView != null) {
							poiView.setPressed(false);
							poiView.setSelected(false);
						}
					}
					for (ArPoi p : pois.keySet()) {
						View poiView = pois.get(p);
						if (poiView == null) {
							continue;
						}
						Region r = (Region) poiView.getTag();
						if (r != null && r.contains((int)event.getX(), (int)event.getY())) {
							poiView.setPressed(true);
							poiView.setSelected(true);
							break;
						}
					}
					return true;
				case MotionEvent.ACTION_UP:
					for (ArPoi p : pois.keySet()) {
						View poiView = pois.get(p);
						if (poiView != null) {
							Region r = (Region) poiView.getTag();
							if (r != null && r.contains((int)event.getX(), (int)event.getY())) {
								pauseAr();
								getMainActivity().showPage(p.getTarget(), p.getData(), ArFragment.this);
								break;
							}
						}
					}
				// With no break above, UP falls through into this branch to clear the pressed
				// states.
				case MotionEvent.ACTION_CANCEL:
					for (ArPoi p : pois.keySet()) {
						View poiView = pois.get(p);
						if (poiView != null) {
							poiView.setPressed(false);
						}
					}
					return true;
				default:
					return super.onTouchEvent(event);
			}
			
		}
	}
	
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// Expects a serialized JSONObject under "config"; the inline texts, precache list and
		// title come from it, and every listed point is added to poisSet.
		JSONObject config = (JSONObject) args.getSerializable("config");
		ArPage map = new ArPage(config);
		inlineTexts = map.getInlineTexts();
		precacheData = map.getPrecache();
	    for(ArPoi poi : ArPage.getList(config)) {
	        poisSet.add(poi);
	    }
	    titleID = PageUtil.getTitle(config);
	}
	
	private View fragmentView = null;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateViewTallera(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// On API 23 and later the camera permission is requested with request code 1733; the view
		// is built either way.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.CAMERA }, 1733);
			}
		}
		// The view is built once per fragment instance; later calls detach it from its old parent
		// and return it, so the preview, overlay and their state are kept.
		if (fragmentView != null) {
			ViewGroup parent = (ViewGroup) fragmentView.getParent();
			if (parent != null)
			    parent.removeView(fragmentView);
			return fragmentView;
		}
		fragmentView = inflater.inflate(R.layout.fragment_ar, container, false);
		cameraPreview = new CameraPreview(getActivity());
		cameraPreview.setZOrderOnTop(false);
		((RelativeLayout) fragmentView.findViewById(R.id.arFragmentLayout)).addView(cameraPreview);
		overlay = new OverlayView(getActivity());
		((RelativeLayout) fragmentView.findViewById(R.id.arFragmentLayout)).addView(overlay);
		
		gpsText1 = (TextView) fragmentView.findViewById(R.id.gpsInfoLine1);
		gpsText2 = (TextView) fragmentView.findViewById(R.id.gpsInfoLine2);
		gpsIcon = (ImageView) fragmentView.findViewById(R.id.gpsIconView);
		
		arButton = fragmentView.findViewById(R.id.arButtonLayout);
		arText1 = (TextView) fragmentView.findViewById(R.id.arButtonTitleView);
		
		arInfoButtonsLayout = (LinearLayout) fragmentView.findViewById(R.id.arInfoButtonsLayout);
		continueButton = fragmentView.findViewById(R.id.continueButtonLayout);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resumeAr();
			}
		});
		
		return fragmentView;
	}
	
	/**
	 * Called before opening a point's page and on fragment pause. Overlay exceptions are ignored,
	 * so the camera still stops and the continue button still appears.
	 */
	public void pauseAr() {
		try {
			overlay.pause();
		} catch (Exception e) {
		}
		cameraPreview.stopPreview();
		arInfoButtonsLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		continueButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reverses pauseAr; run by the continue button and by the first resume.
	 */
	private void resumeAr() {
		cameraPreview.startPreview();
		try {
			overlay.start();
		} catch (Exception e) {
		}
		arInfoButtonsLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		continueButton.setVisibility(View.GONE);
	}
	
	@Override
	public void onActionBarCreated() {
	}

	/**
	 * If GPS is off, shows a dialog whose yes button opens the system location settings; failures
	 * reading the service are ignored.
	 */
	@Override
	public void onCreateTallera(Bundle savedInstanceState) {
		try {
			LocationManager locService = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			boolean gpsEnabled = locService.isProviderEnabled( LocationManager.GPS_PROVIDER );
			if (!gpsEnabled) {
				AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
				StringManager sm = StringManager.getInstance();
				ad.setTitle(sm.getString("ar_cannot_find_location"));
				ad.setMessage(sm.getString("ar_gps_disabled_message"));
				ad.setPositiveButton(sm.getString("dialog_yes"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});
				ad.setNegativeButton(sm.getString("dialog_no"), null);
				ad.create().show();
			}
		} catch (Throwable e) {
			// nimamo servicea
		}
	}

	/**
	 * Only the first onResumeTallera starts AR automatically; after later pauses the user resumes
	 * with the continue button.
	 */
	boolean resumedAfterCreate = false;
	
	@Override
	public synchronized void onResumeTallera() {
		if (!resumedAfterCreate) {
			resumedAfterCreate = true;
			resumeAr();
		}
	}

	@Override
	public synchronized void onPauseTallera() {
		pauseAr();
	}
	
	@Override
	public void onActivityCreatedTallera(Bundle savedInstanceState) {
	}

	@Override
	public void onDestroyTallera() {
	}

	@Override
	public String getTitle() {
		return titleID;
	}


	@Override
	public Map<String, Map<String, String>> getInlineTexts() {
		return inlineTexts;
	}

	/**
	 * Returns the list read in setArguments; null before then.
	 */
	@Override
	public List<String> getPrecache() {
		return precacheData;
	}
	
}
