/*
 * Shows a non-interactive map preview built from the component JSON, and opens a target page when
 * tapped. getView first checks Google Play services and sizes the container from the display. It
 * then sets backgrounds by sibling position and posts map setup to the main looper. Next it adds
 * one marker per point after layout, draws trace paths as polylines, and tracks a bounding box
 * over every point and path vertex. Finally it moves the camera to that box once the map view is
 * laid out. The getters read their keys from the component JSON afresh on each call.
 */
package com.tallera.android.lib.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.ixmevik.miscandroid.MinMaxHeightRelativeLayout;
import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.files.FileLoader;
import com.tallera.android.lib.files.Location;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.fragments.MapFragmentEff;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.pages.map.Path;
import com.tallera.android.lib.pages.map.PathList;
import com.tallera.android.lib.pages.map.Poi;
import com.tallera.android.lib.strings.StringManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CMap extends Component {
	public static final int VERSION = 1;
	
	/**
	 * Keys looked up in the component JSON by the getters at the end of the class.
	 */
	private static final String ATTRIBUTE_NAME_POINTS = "points";
	private static final String ATTRIBUTE_NAME_MARKER_HUE = "marker_hue";
	private static final String ATTRIBUTE_NAME_MARKER_ICON = "marker_icon";
	private static final String ATTRIBUTE_NAME_TARGET = "target";
	private static final String ATTRIBUTE_NAME_DATA = "target_data";
	private static final String ATTRIBUTE_NAME_TRACE = "trace";
	private static final String ATTRIBUTE_NAME_TRACE_COLOR = "trace_color";
	private static final String ATTRIBUTE_NAME_MAP_TYPE = "map_type";
	
	
	/**
	 * Values match the map_type string after upper-casing; NORMAL is also returned when the key is
	 * absent.
	 */
	public enum MapType {
		NORMAL,
		SATELLITE,
		TERRAIN,
		HYBRID,
	}
	
	public CMap(JSONObject jsonObject, Tab tab) {
		super(jsonObject, tab);
	}	
	
	@Override
	public View getView(final Context context, ViewGroup parentComponentList, final ComponentPageFragment fragment) {
		MinMaxHeightRelativeLayout view = null;
		
		// The map is built only when Google Play services reports SUCCESS. Any other result leaves
		// view null, so getView returns null.
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        boolean mapsAvaiable = errorCode == ConnectionResult.SUCCESS;
		
		if (this.isVisible() && this.isCompatible() && mapsAvaiable) {
			view = (MinMaxHeightRelativeLayout) LayoutInflater.from(context).inflate(R.layout.cmap, parentComponentList, false);
			
			int screenSize = MiscMethods.getDisplayMinSize(context);			
			// Integer division runs first, so the height is 60 per whole hundred pixels. A smaller
			// display side of 1080 gives 1080/100 = 10, then 10 * 60 = 600.
			int mapHeight = screenSize / 100 * 60;
			view.setMinHeight(mapHeight);
			view.setMaxHeight(mapHeight);
			
			// set the component background
			View overlay = view.findViewById(R.id.mapOverlay);
			
			// Same neighbour rules as the list components, chosen once for the whole map. The
			// container gets a rounded background and the overlay the selector of the same shape.
			if ((getPreviousSiblingType() == Sibling.NONE || getPreviousSiblingType() == Sibling.HR) &&
					(getNextSiblingType() == Sibling.NONE || getNextSiblingType() == Sibling.HR)) {
				// single
				view.setBackgroundResource(R.drawable.component_background_single);
				overlay.setBackgroundResource(R.drawable.component_overlay_single_selector);
			} else {
				// in some kind of list
				if (getPreviousSiblingType() == Sibling.NONE || getPreviousSiblingType() == Sibling.HR) {
					// first
					view.setBackgroundResource(R.drawable.component_background_first);
					overlay.setBackgroundResource(R.drawable.component_overlay_first_selector);
				} else {
					if (getNextSiblingType() == Sibling.NONE || getNextSiblingType() == Sibling.HR) {
						// last
						view.setBackgroundResource(R.drawable.component_background_last);
						overlay.setBackgroundResource(R.drawable.component_overlay_last_selector);
					} else {
						// middle
						view.setBackgroundResource(R.drawable.component_background_middle);
						overlay.setBackgroundResource(R.drawable.component_overlay_middle_selector);
					}
				}
			}
			
			// initialize the map
			final MapView mapView = (MapView) view.findViewById(R.id.mapView);
			
			// MapsInitializer runs in this same call before BitmapDescriptorFactory is used below
			// to build marker icons.
			MapsInitializer.initialize(context);
			
			// Setup is posted to the main looper, so it runs after getView returns. The polyline
			// and camera runnables posted later join the same queue behind it, so they find
			// onCreate already done.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					// MapView needs its lifecycle calls forwarded by hand. onCreate with no saved
					// state comes first, and onResume below follows the configuration.
					mapView.onCreate(null);
					mapView.getMap().setMyLocationEnabled(false);
					
					// disable touch events
					mapView.getMap().getUiSettings().setAllGesturesEnabled(false);
					mapView.getMap().getUiSettings().setMyLocationButtonEnabled(false);
					mapView.getMap().getUiSettings().setCompassEnabled(false);
					mapView.getMap().getUiSettings().setZoomControlsEnabled(false);
					
					// NORMAL falls to the default branch and keeps the map's existing type.
					switch (getMapType()) {
					case SATELLITE:
						mapView.getMap().setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE);
						break;
					case TERRAIN:
						mapView.getMap().setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_TERRAIN);
						break;
					case HYBRID:
						mapView.getMap().setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_HYBRID);
						break;
					default:
						break;
					}

					mapView.onResume();
					
					mapView.getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {

						@Override
						public void onMapClick(LatLng point) {
							// clear() removes every marker and polyline, including the points and
							// trace drawn from the JSON, and leaves only the new marker at the
							// tapped position.
							mapView.getMap().clear();

							// creamos un marcador draggable
							MarkerOptions markerOptions = new MarkerOptions().draggable(true).position(point);
							mapView.getMap().addMarker(markerOptions);
						}
					});

					mapView.getMap().setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

						@Override
						public void onMarkerDragStart(Marker marker) {
						}

						@Override
						public void onMarkerDragEnd(Marker marker) {
						}

						@Override
						public void onMarkerDrag(Marker marker) {
						}
					});
				}
			});
			
			// add the points
			Double minLat = null;
			Double maxLat = null;
			Double minLong = null;
			Double maxLong = null;
			
			// create the map markers
			List<Poi> points = getPoints();
			
			// Without marker_icon, a default marker tinted by marker_hue is used, with the Long
			// hue widened to float. With marker_icon, its value goes through StringManager to a
			// resource id, and FileLoader decides whether the icon is read from assets or from a
			// file path.
			BitmapDescriptor markerIcon = null;
			
			if (getMarkerIcon() == null) {
				markerIcon = BitmapDescriptorFactory.defaultMarker(getMarkerHue().longValue());
			} else {
				String resourceId = StringManager.getInstance().getString(getMarkerIcon());
				String iconPath = FileLoader.getInstance().getPath(context, resourceId, null);
				markerIcon = FileLoader.getInstance().getLocation(context, resourceId, null) == Location.ASSETS ? BitmapDescriptorFactory.fromAsset(iconPath) : BitmapDescriptorFactory.fromPath(iconPath);
			}
			
			for (Poi poi : points) {
				final LatLng latLng = new LatLng(poi.getLat(), poi.getLng());
				
				// markerIcon is assigned in two branches and so is not final. This final copy lets
				// the anonymous listener capture it.
				final BitmapDescriptor markerIconAux = markerIcon;
				
				// Each point registers its own listener, which removes itself on the first layout
				// pass and then adds that point's marker, so each marker is added once. Below API
				// 16 only the older removal method exists.
				mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
					public void onGlobalLayout() {
						if (Build.VERSION.SDK_INT < 16) {
							mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						} else {
							mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
						
						mapView.getMap().addMarker(new MarkerOptions().position(latLng).draggable(false).icon(markerIconAux));
					}
				});
				
				// The bounds take in every point and every trace vertex below. With neither, these
				// four stay null and no camera move is scheduled.
				minLat = MapFragmentEff.getMin(minLat, poi.getLat());
				maxLat = MapFragmentEff.getMax(maxLat, poi.getLat());
				
				minLong = MapFragmentEff.getMin(minLong, poi.getLng());
				maxLong = MapFragmentEff.getMax(maxLong, poi.getLng());
			}
			
			// parse the traces
			if (getTrace() != null) {
				// Each path returned for the trace value becomes one geodesic polyline, 5 dp wide
				// in pixels for this display. Whenever a trace is given, trace_color must be a
				// string Color.parseColor accepts.
				List<Path> paths = PathList.getPaths(context, getTrace());
				
				for (Path path : paths) {
					PolylineOptions pathOptions = new PolylineOptions();
			    	
			    	pathOptions.geodesic(true);
			    	pathOptions.width(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics()));
			    	pathOptions.color(Color.parseColor(getTraceColor()));
			    	
					for (LatLng value : path.getPoints()) {
						minLat = MapFragmentEff.getMin(minLat, value.latitude);
						maxLat = MapFragmentEff.getMax(maxLat, value.latitude);
						
						minLong = MapFragmentEff.getMin(minLong, value.longitude);
						maxLong = MapFragmentEff.getMax(maxLong, value.longitude);
						
						pathOptions.add(value);
						
					}
					
					// A final copy for capture; the post makes addPolyline run on the main thread
					// after the setup runnable.
					final PolylineOptions pathOptionsAux = pathOptions;
					
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						
						@Override
						public void run() {
							mapView.getMap().addPolyline(pathOptionsAux);
						}
					});
				}
			}
			
			// calculate the bounds
			LatLng northEast = null;
			
			// Northeast takes both maxima and southwest both minima. Points at (40.4, -3.7) and
			// (41.4, 2.2) give southwest (40.4, -3.7) and northeast (41.4, 2.2).
			if (maxLat != null && maxLong != null) {
				northEast = new LatLng(maxLat, maxLong);
			}
			
			LatLng southWest = null;
			
			if (minLat != null && minLong != null) {
				southWest = new LatLng(minLat, minLong);
			}
			
			if (northEast != null && southWest != null) {
				final LatLngBounds bounds = new LatLngBounds(southWest, northEast);
				
				// getDimension returns pixels as a float; the cast drops the fraction.
				final int padding = (int) context.getResources().getDimension(R.dimen.tab_height);
				
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					
					@Override
					public void run() {
						// A camera fit to bounds with padding needs the map view to have a size.
						// The move therefore waits for the first layout pass and one further post
						// on the view.
						mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							
							@SuppressWarnings("deprecation")
							@Override
							public void onGlobalLayout() {
								// remove the layout listener and move the camera to the new coordinates
								mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								
								mapView.post(new Runnable() {
									
									@Override
									public void run() {
										// A single point, or all coordinates identical, gives
										// northeast equal to southwest. The camera then centres
										// there at zoom 16 instead of fitting bounds.
										if (bounds.northeast.equals(bounds.southwest)) {
											mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 16f));
										} else {
											mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
										}
									}
								});
								
								
							}
						});
					}
				});
			}
			
			// target and target_data are read at tap time, and a missing target makes the tap do
			// nothing. When a target is set, the context passed to getView must be a MainActivity,
			// or the cast throws.
			View.OnClickListener overlayListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (getTargetId() != null) {
						((MainActivity) context).showPage(getTargetId(), getTargetData(), fragment);
					}
				}
			};
			
			overlay.setOnClickListener(overlayListener);
			
			view.setTag(this);
		}
		
		return view;
	}

	@Override
	public String receiveCommand(Context context, String command) {
		// No commands are handled; the result is always null.
		return null;
	}

	@Override
	public boolean isCompatible() {
		// False whenever getCompatibility() exceeds VERSION, e.g. 2 against 1, so getView returns
		// null.
		return CMap.VERSION >= this.getCompatibility();
	}
	
	/**
	 * A missing "points" key gives an empty list. Otherwise each element must be a JSON object and
	 * becomes a Poi in array order.
	 */
	private List<Poi> getPoints() {
    	List<Poi> list = new ArrayList<Poi>();

    	JSONArray jsonPoints = (JSONArray) this.getJsonObject().get(ATTRIBUTE_NAME_POINTS);
    	
    	if (jsonPoints != null) {
	    	for (int i=0; i<jsonPoints.size(); i++) {
	    		JSONObject pointObject = (JSONObject) jsonPoints.get(i);
	    		list.add(new Poi(pointObject));
	    	}
    	}
    	
    	return list;
    }
    
    /**
     * Read as Long because json-simple parses whole numbers as Long. Used only when marker_icon is
     * absent.
     */
    private Long getMarkerHue() {
        return (Long) this.getJsonObject().get(ATTRIBUTE_NAME_MARKER_HUE);
    }
    
    public String getMarkerIcon() {
    	return (String) this.getJsonObject().get(ATTRIBUTE_NAME_MARKER_ICON);
    }
    
    public String getTargetId() {
    	return (String) this.getJsonObject().get(ATTRIBUTE_NAME_TARGET);
    }
    
    public String getTargetData() {
    	return (String) this.getJsonObject().get(ATTRIBUTE_NAME_DATA);
    }
    
    public String getTrace() {
    	return (String) this.getJsonObject().get(ATTRIBUTE_NAME_TRACE);
    }
    
    public String getTraceColor() {
    	return (String) this.getJsonObject().get(ATTRIBUTE_NAME_TRACE_COLOR);
    }
    
    /**
     * Null gives NORMAL. Any other string must name a MapType once upper-cased, or valueOf throws
     * IllegalArgumentException.
     */
    public MapType getMapType() {
    	String mapType = (String) this.getJsonObject().get(ATTRIBUTE_NAME_MAP_TYPE);
    	
    	if (mapType == null) {
    		return MapType.NORMAL;
    	} else {
    		// Upper-casing uses the root locale, so "satellite" matches SATELLITE on every device.
    		return MapType.valueOf(mapType.toUpperCase(Locale.ROOT));
    	}
    }
}
