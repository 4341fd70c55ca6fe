/*
 * Turns a JSON array of point objects into an ordered list of LatLng values. The constructor
 * builds the list once, and getPoints hands that same list out.
 */
package com.tallera.android.lib.pages.map;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * One line of a trace file: its points in order, each a {"lat": .., "lng": ..} object.
 */
public class Path
{
	private static final String KEY_LAT = "lat";
	private static final String KEY_LNG = "lng";
	
	/**
	 * getPoints returns this list itself, not a copy, so a caller that changes it changes the
	 * path.
	 */
	private List<LatLng> points = new ArrayList<LatLng>();
	
	public Path(JSONArray pathPoints)
	{
		// An empty array gives an empty path. A point without lat or lng, with a non-number there,
		// or an element that is not an object throws, and the whole path fails.
		for (int i = 0; i < pathPoints.size(); i++)
		{
			JSONObject pointObject = (JSONObject) pathPoints.get(i);
			// Any JSON number is accepted, so 43 works as well as 43.0.
			double lat = ((Number) pointObject.get(KEY_LAT)).doubleValue();
			double lng = ((Number) pointObject.get(KEY_LNG)).doubleValue();
			points.add(new LatLng(lat, lng));
		}
	}
	
	public List<LatLng> getPoints() {
		return points;
	}
}
