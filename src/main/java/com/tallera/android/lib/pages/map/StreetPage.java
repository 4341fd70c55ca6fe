/*
 * Reads a single position from a page's JSON: getPoi returns a LatLng built from "lat" and "lng",
 * or null when either is missing.
 */
package com.tallera.android.lib.pages.map;

import com.tallera.android.lib.pages.AbstractPage;
import com.google.android.gms.maps.model.LatLng;

import org.json.simple.JSONObject;

public class StreetPage extends AbstractPage
{
	private final static String ATTRIBUTE_NAME_LAT = "lat";
	private final static String ATTRIBUTE_NAME_LNG = "lng";
	
	public StreetPage(JSONObject jsonObject)
	{
		super(jsonObject);
	}
	
	public LatLng getPoi()
	{
		LatLng poiLatLng = null;
		
		if (jsonObject.containsKey(ATTRIBUTE_NAME_LAT) && jsonObject.containsKey(ATTRIBUTE_NAME_LNG))
		{
			// Both values must be JSON decimals: json-simple parses 45 as Long, which fails the
			// Double cast.
			double lat = (Double) jsonObject.get(ATTRIBUTE_NAME_LAT);
			double lng = (Double) jsonObject.get(ATTRIBUTE_NAME_LNG);
			
			poiLatLng = new LatLng(lat, lng);
		}
		
		return poiLatLng;
	}

}
