/*
 * Renders a form row that captures a latitude/longitude pair and stores it in the form manager as
 * a "lat;lng" string. Tapping the row offers the input ways that the component JSON configures: a
 * map picker, a typed-coordinates dialog, or a single fix from a location provider. If only one is
 * configured it starts at once; if several are, a choice dialog lists them. Every successful path
 * ends in updateLocation, which clamps the values, stores them and shows them, and the clear
 * button undoes this. The titleView, clearButton and location fields are shared by all paths and
 * are set in getView, so getView must run before any input path.
 */
package com.tallera.android.lib.components.form;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tallera.android.lib.R;
import com.tallera.android.lib.components.Sibling;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.symbols.SymbolManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.Serializable;

import org.json.simple.JSONObject;

/**
 * GPS position form component
 */
public class CFormGPS extends FormComponent {

	/**
	 * Keys in the component JSON whose presence enables each input method; each maps to an object
	 * whose "title" names its menu entry.
	 */
	protected static final String COMPONENT_KEY_MANUAL = "manual";
	protected static final String COMPONENT_KEY_MANUAL_INPUT = "manual_input";
	protected static final String COMPONENT_KEY_PROVIDER = "provider";

	/**
	 * Supported component version
	 */
	public final static int VERSION = 1;
	
	/**
	 * titleView shows the label or the formatted coordinates, clearButton is visible only while a
	 * position is set, and location holds the last accepted position used to prefill both pickers,
	 * or null when there is none.
	 */
	private TextView titleView;
	private View clearButton;
	private Location location;

	/**
	 * Initialize GPS position component.
	 * 
	 * @param jsonObj
	 *            JSON object containing component's data.
	 */
	public CFormGPS(JSONObject jsonObj, Tab parentTab) {
		super(jsonObj, parentTab);
	}

	@Override
	public boolean isCompatible() {
		// Compatible while the version the JSON requires is at most 1; a requirement of 2 makes
		// getView return null.
		return VERSION >= getCompatibility();
	}

	@Override
	public String receiveCommand(Context context, String command) {
		// This component handles no commands and always answers null.
		return null;
	}

	@Override
	public View getView(final Context context, ViewGroup parent, ComponentPageFragment fragment) {
		// Stays null when the component is hidden or incompatible, so the page gets no view for
		// it.
		View layout = null;

		if (isVisible() && isCompatible()) {
			layout = LayoutInflater.from(context).inflate(R.layout.cformgps, parent, false);
			
			// A neighbour counts as joined unless it is NONE or HR. For example, a previous form
			// component and a next HR give the last-child background, and no joined neighbour on
			// either side gives the single one.
			if (Sibling.NONE != getPreviousSiblingType() && Sibling.HR != getPreviousSiblingType() ||
					Sibling.NONE != getNextSiblingType() && Sibling.HR != getNextSiblingType()) {
				if (Sibling.NONE != getPreviousSiblingType() && Sibling.HR != getPreviousSiblingType()) {
					if (Sibling.NONE != getNextSiblingType() && Sibling.HR != getNextSiblingType()) {
						layout.setBackgroundResource(R.drawable.component_background_middle_selector);
					} else { // Last child
						layout.setBackgroundResource(R.drawable.component_background_last_selector);
					}
				} else { // First child
					layout.setBackgroundResource(R.drawable.component_background_first_selector);
				}
			} else { // Only child
				layout.setBackgroundResource(R.drawable.component_background_single_selector);
			}
			
			// The title starts as the label; a stored or default value parsed below replaces it
			// with coordinates.
			titleView = (TextView) layout.findViewById(R.id.buttonTitleView);
			titleView.setText(StringManager.getInstance().getString(getLabel()));
						
			clearButton = layout.findViewById(R.id.clearButtonLayout);
			clearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					titleView.setText(StringManager.getInstance().getString(getLabel()));
					
					// Clearing stores null as the form value, restores the label, hides the button
					// and forgets the prefill position.
					getFormManager().updateValue(getFormID(), getInputID(), null);
					
					clearButton.setVisibility(View.GONE);
					location = null;					
				}
			});
			// Hidden at first; updateLocation shows it once a position exists.
			clearButton.setVisibility(View.GONE);

			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Taps are ignored unless the view's context is an Activity, since the pickers
					// open dialogs.
					if (v.getContext() instanceof Activity) {
						PositionInputMethod manualMethod = getInputMethod(COMPONENT_KEY_MANUAL);
						PositionInputMethod manualInputMethod = getInputMethod(COMPONENT_KEY_MANUAL_INPUT);
						PositionInputMethod providerMethod = getInputMethod(COMPONENT_KEY_PROVIDER);
						
						// Counts the configured methods, from 0 to 3.
						int inputMethods = 0;
						
						inputMethods += (manualMethod == null) ? 0 : 1;
						inputMethods += (manualInputMethod == null) ? 0 : 1;
						inputMethods += (providerMethod == null) ? 0 : 1;
						
						// With one method it starts directly; with none, no branch matches and the
						// tap does nothing.
						if (inputMethods <= 1) {
							if (manualMethod != null) {
								startSetPositionManual(context);
							} else if (manualInputMethod != null) {
								startSetPositionManualInput(context);
							} else if (providerMethod != null) {
								startSetPositionProvider(context);
							}
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
							StringManager sm = StringManager.getInstance();
							
							builder.setTitle(sm.getString(getLabel()));
									
							CharSequence[] items = new CharSequence[inputMethods];
							
							// Each index records where its method sits in items, and absent
							// methods keep -1, which never matches a clicked position. For
							// example, with manual absent and the other two present, items holds
							// manual_input at 0 and provider at 1.
							int manualIndex = -1;
							int manualInputIndex = -1;
							int providerIndex = -1;
							int index = 0;
							
							if (manualMethod != null) {
								items[manualIndex = index++] = sm.getString(manualMethod.getTitle());
							}
							if (manualInputMethod != null) {
								items[manualInputIndex = index++] = sm.getString(manualInputMethod.getTitle());
							}
							if (providerMethod != null) {
								items[providerIndex = index++] = sm.getString(providerMethod.getTitle());
							}
							
							final int manualIndexFinal = manualIndex;
							final int manualInputIndexFinal = manualInputIndex;
							final int providerIndexFinal = providerIndex;
							
							builder.setItems(items, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == manualIndexFinal) {
										startSetPositionManual(context);
									} else if (which == manualInputIndexFinal) {
										startSetPositionManualInput(context);
									} else if (which == providerIndexFinal) {
										startSetPositionProvider(context);
									}
								}
							});
										
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					}
				}
			});
			
			// User's previous selection
			Serializable sValue = getFormManagerValue();
			// A stored form value takes precedence, and the JSON default is used only when none is
			// stored.
			String value = null;
			
			if (sValue != null) {
				try {
					// A stored value that is not a String leaves value null, so the row keeps its
					// label.
					value = (String) sValue;
				} catch (Exception e) { }
			} else {
				// Default
				if (getDefault() != null) {
					// A DATA default is used literally and a SYMBOL default is resolved through
					// SymbolManager; any other type gives no value.
					switch (getDefault().getType()) {
						case DATA:
							value = getDefault().getValue().toString();
							break;
						case SYMBOL:
							value = SymbolManager.getInstance().getSymbol(getDefault().getValue().toString());
							break;
						default:
							break;
					}
				}
			}
			
			if (value != null) {
				try {
					// Expects "lat;lng" with either decimal separator, so "45,5;-73,6" gives 45.5
					// and -73.6. A missing second part or a bad number throws, and the row keeps
					// its label.
					String[] latlng = value.split(";");
					
					double lat = Double.valueOf(latlng[0].replaceAll(",", "."));
					double lng = Double.valueOf(latlng[1].replaceAll(",", "."));
					
					// This also writes the value back to the form manager in the "45.5;-73.6"
					// form.
					updateLocation(lat, lng);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return layout;
	}
	
	/**
	 * Returns null when the key is absent, which is how a method is switched off.
	 */
	private PositionInputMethod getInputMethod(String key) {
		JSONObject jsonObject = (JSONObject) getJsonObject().get(key);
		
		return (jsonObject == null) ? null : new PositionInputMethod(jsonObject);
	}
	
	private void startSetPositionManualInput(final Context context) {
		View intentView = LayoutInflater.from(context).inflate(R.layout.dialog_position, null);
		final EditText latField = (EditText) intentView.findViewById(R.id.latField);
		final EditText lngField = (EditText) intentView.findViewById(R.id.lngField);
		
		// Prefills both fields with the current position in Java's default double text, such as
		// 45.5.
		if (location != null) {
			latField.setText(location.getLatitude() + "");
			lngField.setText(location.getLongitude() + "");
		}
		
		StringManager sm = StringManager.getInstance();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(sm.getString(getLabel()));
		builder.setPositiveButton(sm.getString("dialog_ok"), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Commas are accepted as decimal separators. An empty or invalid field throws,
					// and the error dialog then asks the user to reopen the picker from the row.
					double lat = Double.valueOf(latField.getText().toString().replaceAll(",", "."));
					double lng = Double.valueOf(lngField.getText().toString().replaceAll(",", "."));
					
					updateLocation(lat, lng);
				} catch (Exception e) {
					e.printStackTrace();
					
					StringManager sm = StringManager.getInstance();
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					
					builder.setTitle(sm.getString("dialog_error"));
					builder.setMessage(sm.getString("dialog_error_retry"));
					builder.setPositiveButton(sm.getString("dialog_ok"), null);
					
					builder.create();
					builder.show();
				}				
			}
		});
		
		builder.create();
		builder.setView(intentView);
		
		builder.show();
	}
	
	private void startSetPositionManual(final Context context) {
		// The map picker needs Google Play services; without them only an error dialog appears.
		boolean googlePlayAvailable = ConnectionResult.SUCCESS == GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		
		if (!googlePlayAvailable) {
			StringManager sm = StringManager.getInstance();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder.setTitle(sm.getString("dialog_error"));
			builder.setMessage(sm.getString("maps_unavailable_msg"));
			builder.setNegativeButton(sm.getString("dialog_ok"), null);
			
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			// The listeners can only capture final locals, so this holder lets them replace the
			// chosen marker.
			class MarkerHolder {
				public Marker marker;
			}
			
			final MarkerHolder markerHolder = new MarkerHolder();
			
			final MapView mapView = new MapView(context);
			
			// The MapView lifecycle is driven by hand, with no saved state. It is initialized and
			// created here, resumed before showing, and paused and destroyed on OK, Cancel and
			// dismissal by back or outside touch.
			MapsInitializer.initialize(context);
			
			mapView.onCreate(null);
			
			mapView.getMap().setMyLocationEnabled(true);
			mapView.getMap().getUiSettings().setAllGesturesEnabled(true);
			mapView.getMap().getUiSettings().setMyLocationButtonEnabled(true);
			mapView.getMap().getUiSettings().setCompassEnabled(true);
			mapView.getMap().getUiSettings().setZoomControlsEnabled(true);
			mapView.getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng point) {
					// Each map tap clears the map first, so at most one marker, at the tapped
					// point, exists.
					mapView.getMap().clear();
					markerHolder.marker = mapView.getMap().addMarker(new MarkerOptions()
							.draggable(true).position(point));
				}
			});
			mapView.getMap().setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
				@Override
				public void onMarkerDragStart(Marker marker) {
				}
				
				@Override
				public void onMarkerDrag(Marker marker) {
				}
				
				@Override
				public void onMarkerDragEnd(Marker marker) {
				}
			});
			
			// An existing position is shown as the starting marker, with the camera at zoom 16.
			if (location != null) {
				LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
				
				mapView.getMap().clear();
				markerHolder.marker = mapView.getMap().addMarker(new MarkerOptions()
						.draggable(true).position(latLng));
				mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
			}
			
			mapView.onResume();
			
			StringManager sm = StringManager.getInstance();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder.setTitle(sm.getString(getLabel()));
			builder.setPositiveButton(sm.getString("dialog_ok"), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK without a chosen point stores null as the form value; otherwise the
					// marker's position at this moment is applied.
					if (markerHolder.marker == null) {
						getFormManager().updateValue(getFormID(), getInputID(), null);
					} else {
						double lat = Double.valueOf(markerHolder.marker.getPosition().latitude);
						double lng = Double.valueOf(markerHolder.marker.getPosition().longitude);						
						
						updateLocation(lat, lng);
					}
							
					mapView.onPause();
					mapView.onDestroy();
				}
				
			});
			builder.setNegativeButton(sm.getString("dialog_cancel"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mapView.onPause();
					mapView.onDestroy();
				}
				
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					mapView.onPause();
					mapView.onDestroy();
				}
			});
			builder.setCancelable(true);
			
			builder.create();
			builder.setView(mapView);
			
			builder.show();
		}
	}
	
	/**
	 * Clamps out-of-range values, so a latitude of 95 becomes 90 and a longitude of -200 becomes
	 * -180. It then stores "lat;lng" using Java's double text, the form getView parses back, and
	 * shows both values in decimal degrees joined by ", ".
	 */
	private void updateLocation(double lat, double lng) {
		// Clamp out of range values
		lat = (lat < -90) ? -90 : lat;
		lat = (lat > 90) ? 90 : lat;
		lng = (lng < -180) ? -180 : lng;
		lng = (lng > 180) ? 180 : lng;
		
		// "userprovider" only names the provider of this Location object.
		location = new Location("userprovider");
		location.setLatitude(lat);
		location.setLongitude(lng);
		
		String latStr = Location.convert(lat, Location.FORMAT_DEGREES);
		String lngStr = Location.convert(lng, Location.FORMAT_DEGREES);
		
		getFormManager().updateValue(getFormID(), getInputID(), lat + ";" + lng);
		
		titleView.setText(latStr + ", " + lngStr);
		clearButton.setVisibility(View.VISIBLE);
	}
	
	@SuppressLint("MissingPermission")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startSetPositionProvider(final Context context) {
		try {			
			StringManager sm = StringManager.getInstance();
			
			// Only the GPS provider's enabled state is checked; when it is off, the user is
			// offered the system location settings.
			if (!((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				
				builder.setTitle(sm.getString("ar_cannot_find_location"));
				builder.setMessage(sm.getString("ar_gps_disabled_message"));
				builder.setPositiveButton(sm.getString("dialog_yes"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});
				builder.setNegativeButton(sm.getString("dialog_no"), null);
				
				builder.create().show();
			} else {
				// The progress dialog cannot be cancelled, so Stop or a received fix are the only
				// ways it closes.
				final ProgressDialog dialog = new ProgressDialog(context);
				final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				final LocationListener locationListener = new LocationListener() {
					@Override
					public void onStatusChanged(String provider,
							int status, Bundle extras) {}
					
					@Override
					public void onProviderEnabled(String provider) {}
					
					@Override
					public void onProviderDisabled(String provider) {}
					
					@Override
					public void onLocationChanged(Location location) {
						// The parameter shadows the field, and updateLocation replaces the field
						// with a clamped copy before the dialog closes.
						updateLocation(location.getLatitude(), location.getLongitude());
						
						dialog.dismiss();
					}
				};
				
				dialog.setTitle(sm.getString("ar_getting_location"));
				dialog.setCancelable(false);
				dialog.setIndeterminate(true);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// From API 11 the number and percent labels are removed, so the indeterminate bar
				// shows no figures.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					dialog.setProgressNumberFormat(null);
					dialog.setProgressPercentFormat(null);
				}
				
				dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, sm.getString("dialog_stop"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Stop updates
								try	{
									locationManager.removeUpdates(locationListener);
								} catch (Throwable t) {}
								
								// Clears the value and the shown position, as the clear button does
								clearButton.performClick();
							}
						});
				
				dialog.show();
				
				try	{				
					// Criteria for the best provider currently available
					Criteria criteria = new Criteria();
					// Picks the best enabled provider for fine accuracy at any power cost. With a
					// null Looper the single update is delivered on the calling thread's looper;
					// if the request throws, the progress dialog stays until Stop.
					criteria.setAccuracy(Criteria.ACCURACY_FINE);
					criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
			
					// Setups listener
					locationManager.requestSingleUpdate(
						locationManager.getBestProvider(criteria, true), locationListener,
						null);
				} catch (Throwable t1) { }
			}
		} catch (Throwable t2) { }
	}

	/**
	 * Wraps one input method's JSON object; only its title, a string key later passed to
	 * StringManager, is read.
	 */
	public class PositionInputMethod {
		private String title;
		
		public static final String COMPONENT_KEY_METHOD_TITLE = "title";
		
		/**
		 * Initializes the methods.
		 * 
		 * @param jsonObject Component's json object.
		 */
		public PositionInputMethod(JSONObject jsonObject) {			
			// The title is null when the method object has no "title" key.
			title = (String) jsonObject.get(COMPONENT_KEY_METHOD_TITLE);
		}
		
		/**
		 * Returns the method title
		 * 
		 * @return  method title
		 */
		public String getTitle() {
			return title;
		}
	}
}
