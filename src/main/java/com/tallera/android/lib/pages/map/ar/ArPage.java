/*
 * A page built by the AbstractPage constructor, plus a static helper. The helper reads the
 * "points" array of a page's JSON into ArPoi objects and drops those whose isEnabled is false.
 */
package com.tallera.android.lib.pages.map.ar;

import com.tallera.android.lib.pages.AbstractPage;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * An AR page: its points of interest are the "points" array, as in a POI list of the map page.
 */
public class ArPage extends AbstractPage
{
	private final static String ATTRIBUTE_NAME_POINTS = "points";
	
	public ArPage(JSONObject jsonObject)
	{
		super(jsonObject);
	}
	
	/**
	 * Builds the points fresh on each call and keeps only the enabled ones.
	 */
	public static List<ArPoi> getList(JSONObject jsonObject)
	{
		List<ArPoi> list = new ArrayList<ArPoi>();
		
		// A missing points key gives null here, and the loop then throws NullPointerException. An
		// empty array gives an empty list.
		JSONArray points = (JSONArray) jsonObject.get(ATTRIBUTE_NAME_POINTS);
		for (int i = 0; i < points.size(); i++)
		{
			// A point that fails to parse throws, and no list is returned at all.
			ArPoi poi = new ArPoi((JSONObject) points.get(i));
			if (poi.isEnabled()) {
				list.add(poi);
			}
		}
		
		return list;
	}
}
