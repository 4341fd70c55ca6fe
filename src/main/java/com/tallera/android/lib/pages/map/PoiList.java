/*
 * Describes one list of points of interest, read from a JSON object: title, id, marker hue and
 * icon, a default flag, the points, and optional page, device, langs and symbols. Points are
 * filtered while parsing, so only those whose Poi.isEnabled passes are kept, in array order.
 * isEnabled applies VisibilityFilter to this list's own device, langs, page and symbols, and
 * toString gives the title.
 */
package com.tallera.android.lib.pages.map;

import com.tallera.android.lib.Device;
import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.Symbol;
import com.tallera.android.lib.VisibilityFilter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PoiList
{
	private static final String KEY_TITLE = "title";
	private static final String KEY_ID = "id";
	private static final String KEY_HUE = "marker_hue";
	private static final String KEY_MARKER_ICON = "marker_icon";
	private static final String KEY_DEFAULT = "default";
	private static final String KEY_POIS = "points";
	private static final String KEY_DEVICE = "device";
	private static final String KEY_LANGS = "langs";
	private static final String KEY_SYMBOLS = "symbols";
	private static final String KEY_PAGE = "page";
	
	private String title = null;
	private String id = null;
	private List<Poi> pois = new ArrayList<Poi>();
	private float poiHue = 0;
	private String poiMarkerIcon = null;
	private boolean isDefault = false;
	private List<String> langs = null;
	private Device device = null;
	private List<Symbol> symbols = null;
	private String page = null;
	
	/**
	 * Required entries: "marker_hue" as a whole number, since json-simple yields Long and a
	 * decimal fails the cast; "default" as a boolean, since a missing one throws
	 * NullPointerException; and "points" as an array. Ids and titles may be absent and then stay
	 * null.
	 */
	@SuppressWarnings("unchecked")
	public PoiList(JSONObject jsonObject)
	{
		// Id
		setId((String) jsonObject.get(KEY_ID));
		
		// Title
		setTitle((String) jsonObject.get(KEY_TITLE));
		
		// Poi Hue and marker icon
		long hue = (Long) jsonObject.get(KEY_HUE);
		// The Long hue is widened to float; 30 becomes 30.0f.
		setPoiHue(hue);
		setPoiMarkerIcon((String) jsonObject.get(KEY_MARKER_ICON));
		
		// Default
		setDefault(((Boolean) jsonObject.get(KEY_DEFAULT)).booleanValue());
		
		// Pois
		JSONArray poisArray = (JSONArray) jsonObject.get(KEY_POIS);
		for (int i = 0; i < poisArray.size(); i++)
		{
			JSONObject poiObject = (JSONObject) poisArray.get(i);
			
			Poi poi = new Poi(poiObject);
			// A point hidden by its own visibility values is dropped here and never reaches
			// getPois.
			if (poi.isEnabled()) {
				pois.add(poi);
			}
		}
		
		// Page
		setPage((String) jsonObject.get(KEY_PAGE));
		
		// Device property
		if (jsonObject.containsKey(KEY_DEVICE)) {
			// The device name is upper-cased with the app's configured locale so it matches a
			// Device constant. An unknown name makes Device.valueOf throw
			// IllegalArgumentException.
			String deviceName = String.valueOf(jsonObject.get(KEY_DEVICE)).toUpperCase(TalleraApplication.getInstance().getApplicationContext().getResources().getConfiguration().locale);
			this.device = Device.valueOf(deviceName);
		}
		
		// Language property
		JSONArray langsArray = (JSONArray) jsonObject.get(KEY_LANGS);
		// A missing "langs" leaves the field null, not empty, and the same holds for symbols
		// below. Symbols keep their array order.
		if (langsArray != null)
		{
			langs = new ArrayList<String>();
			
			for (Object obj : langsArray) {
				String lang = (String) obj; 
				langs.add(lang);
			}
		}
		
		// Symbols
		JSONArray symbolsArray = (JSONArray) jsonObject.get(KEY_SYMBOLS);
		if (symbolsArray != null)
		{
			symbols = new LinkedList<Symbol>();
			
			for (Object obj : symbolsArray) {
				Symbol symbol = new Symbol((JSONObject) obj);
				symbols.add(symbol);
			}
		}
	}
	
	/**
	 * Uses only this list's own values; the group holding it runs its own check separately.
	 */
	public boolean isEnabled() {
		return com.tallera.android.lib.VisibilityFilter.filter(getDevice(), getLangs(), getPage(), getSymbols());
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<Poi> getPois() {
		return pois;
	}

	public void setPois(List<Poi> pois) {
		this.pois = pois;
	}

	public float getPoiHue() {
		return poiHue;
	}

	public void setPoiHue(float poiHue) {
		this.poiHue = poiHue;
	}

	public String getPoiMarkerIcon() {
		return poiMarkerIcon;
	}

	public void setPoiMarkerIcon(String poiMarkerIcon) {
		this.poiMarkerIcon = poiMarkerIcon;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	@Override
	public String toString()
	{
		// Returns the title, or null if "title" was absent.
		return getTitle();
	}

	public List<String> getLangs() {
		return langs;
	}

	public void setLangs(List<String> langs) {
		this.langs = langs;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public List<Symbol> getSymbols() {
		return symbols;
	}

	public void setSymbols(List<Symbol> symbols) {
		this.symbols = symbols;
	}
}
