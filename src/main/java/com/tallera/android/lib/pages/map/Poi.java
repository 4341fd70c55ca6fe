/*
 * Reads one map point from a JSON object in the constructor. Its string fields are kept as given,
 * while device, langs and symbols are turned into typed values. Absent optional keys leave their
 * fields null. isEnabled passes device, langs, page and symbols to VisibilityFilter to decide
 * whether the point shows; the getters only return what was read.
 */
package com.tallera.android.lib.pages.map;

import com.tallera.android.lib.Device;
import com.tallera.android.lib.Symbol;
import com.tallera.android.lib.VisibilityFilter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * One point of interest on a map: its position, the string ids of its title, photo and icon, the
 * page it opens, and its visibility rules. The lat and lng keys are required.
 */
public class Poi
{
	private static final String KEY_ID = "id";
	private static final String KEY_TITLE = "title";
	private static final String KEY_PHOTO = "photo";
	private static final String KEY_ICON = "icon";
	private static final String KEY_LAT = "lat";
	private static final String KEY_LNG = "lng";
	private static final String KEY_TARGET = "target";
	private static final String KEY_DATA = "data";
	private static final String KEY_DEVICE = "device";
	private static final String KEY_LANGS = "langs";
	private static final String KEY_SYMBOLS = "symbols";
	private static final String KEY_PAGE = "page";
	
	private String id = null;
	private String title = null;
	private String photo = null;
	private String icon = null;
	/**
	 * These are primitives, so they cannot stay unset: a missing lat or lng throws in the
	 * constructor, because the null cast to Number fails at doubleValue.
	 */
	private double lat;
	private double lng;
	private String target = null;
	private String data = null;
	private List<String> langs = null;
	private Device device = null;
	private List<Symbol> symbols = null;
	private String page = null;
	
	public Poi(JSONObject jsonObject)
	{
		// Each string is taken by a direct cast. A value of another JSON type, such as a numeric
		// id, throws ClassCastException instead of being converted.
		id = (String) jsonObject.get(KEY_ID);
		title = (String) jsonObject.get(KEY_TITLE);
		photo = (String) jsonObject.get(KEY_PHOTO);
		icon = (String) jsonObject.get(KEY_ICON);
		// Any JSON number is accepted, so 43 works as well as 43.0.
		lat = ((Number) jsonObject.get(KEY_LAT)).doubleValue();
		lng = ((Number) jsonObject.get(KEY_LNG)).doubleValue();
		target = (String) jsonObject.get(KEY_TARGET);
		data = (String) jsonObject.get(KEY_DATA);
		page = (String) jsonObject.get(KEY_PAGE);
		
		// Device property
		if (jsonObject.containsKey(KEY_DEVICE)) {
			// String.valueOf takes any JSON type, and a present key holding null becomes "null",
			// then "NULL". Upper-casing with Locale.ROOT gives the same name on every device
			// locale. Device.valueOf throws for a name that is no constant.
			String deviceName = String.valueOf(jsonObject.get(KEY_DEVICE)).toUpperCase(Locale.ROOT);
			device = Device.valueOf(deviceName);
		}
		
		// Language property
		JSONArray langsArray = (JSONArray) jsonObject.get(KEY_LANGS);
		// An absent langs key leaves langs null, unlike an empty array, which gives an empty list.
		// VisibilityFilter receives whichever of the two results.
		if (langsArray != null)
		{
			langs = new ArrayList<String>();
			
			for (Object obj : langsArray) {
				langs.add((String) obj);
			}
		}
		
		// Symbols
		JSONArray symbolsArray = (JSONArray) jsonObject.get(KEY_SYMBOLS);
		if (symbolsArray != null)
		{
			symbols = new LinkedList<Symbol>();
			
			for (Object obj : symbolsArray) {
				symbols.add(new Symbol((JSONObject) obj));
			}
		}
	}
	
	/**
	 * Nothing is cached: each call asks the filter again with the stored fields.
	 */
	public boolean isEnabled() {
		return VisibilityFilter.filter(device, langs, page, symbols);
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getPhoto() {
		return photo;
	}

	public String getIcon() {
		return icon;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public String getTarget() {
		return target;
	}

	public String getData() {
		return data;
	}
}
