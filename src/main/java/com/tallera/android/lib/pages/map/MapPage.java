/*
 * Exposes a map page's JSON, held by AbstractPage, as point-of-interest groups from "groups" and
 * trace groups from "traces". Each getter builds new group objects from the JSON on every call. It
 * keeps, in array order, only those groups whose isEnabled check passes.
 */
package com.tallera.android.lib.pages.map;

import com.tallera.android.lib.pages.AbstractPage;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MapPage extends AbstractPage
{
	private final static String ATTRIBUTE_NAME_GROUPS = "groups";
	private final static String ATTRIBUTE_NAME_TRACES = "traces";
	
	public MapPage(JSONObject jsonObject)
	{
		super(jsonObject);
	}

	public List<PoiListGroup> getPoiListGroups()
	{
		List<PoiListGroup> poiListGroups = new ArrayList<PoiListGroup>();
		
		// The "groups" array must be present; a missing entry throws NullPointerException at
		// size().
		JSONArray poiGroups = (JSONArray) jsonObject.get(ATTRIBUTE_NAME_GROUPS);
		for (int i = 0; i < poiGroups.size(); i++)
		{
			JSONObject json = (JSONObject) poiGroups.get(i);
			PoiListGroup poiListGroup = new PoiListGroup(json);
			if (poiListGroup.isEnabled()) {
				poiListGroups.add(poiListGroup);
			}
		}
		
		return poiListGroups;
	}
	
	public List<PathListGroup> getPathListGroups()
	{
		List<PathListGroup> pathListGroups = new ArrayList<PathListGroup>();
		
		// The same rule holds for "traces": it must be present or size() throws.
		JSONArray traceGroups = (JSONArray) jsonObject.get(ATTRIBUTE_NAME_TRACES);
		
		for (int i = 0; i < traceGroups.size(); i++)
		{
			JSONObject json = (JSONObject) traceGroups.get(i);
			
			PathListGroup pathListGroup = new PathListGroup(json);
			if (pathListGroup.isEnabled()) {
				pathListGroups.add(pathListGroup);
			}
		}
		
		return pathListGroups;
	}
}
