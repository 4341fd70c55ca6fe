/*
 * Groups point-of-interest lists under one title, read from a JSON object. Each element of "list"
 * becomes a PoiList, which has already dropped its hidden points, and only lists whose isEnabled
 * passes are kept, in array order. The group then reads its own optional page, device, langs and
 * symbols, and isEnabled hands those to VisibilityFilter. MapPage uses that result to keep or drop
 * the whole group.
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

public class PoiListGroup
{
	private static final String KEY_TITLE = "title";
	private static final String KEY_LIST = "list";
	private static final String KEY_DEVICE = "device";
	private static final String KEY_LANGS = "langs";
	private static final String KEY_SYMBOLS = "symbols";
	private static final String KEY_PAGE = "page";
	
	private String title;
	private List<PoiList> poiLists = new ArrayList<PoiList>();
	private List<String> langs = null;
	private Device device = null;
	private List<Symbol> symbols = null;
	private String page = null;
	
	@SuppressWarnings("unchecked")
	public PoiListGroup(JSONObject jsonObject)
	{
		// Title
		String title = (String) jsonObject.get(KEY_TITLE);
		setTitle(title);
		
		// PoiList
		JSONArray poiLists = (JSONArray) jsonObject.get(KEY_LIST);
		// "list" must be present; a missing entry throws NullPointerException at size().
		for (int i = 0; i < poiLists.size(); i++)
		{
			JSONObject poiListObject = (JSONObject) poiLists.get(i);
			
			PoiList poiList = new PoiList(poiListObject);
			// Filtering happens once here, so the stored lists reflect visibility at construction
			// time.
			if (poiList.isEnabled()) {
				this.poiLists.add(poiList);
			}
		}
		
		// Page
		setPage((String) jsonObject.get(KEY_PAGE));
		
		// Device property
		if (jsonObject.containsKey(KEY_DEVICE)) {
			// The device name is uppercased with the root locale to match the Device enum; an
			// unknown name throws IllegalArgumentException.
			String deviceName = String.valueOf(jsonObject.get(KEY_DEVICE)).toUpperCase(Locale.ROOT);
			this.device = Device.valueOf(deviceName);
		}
		
		// Language property
		JSONArray langsArray = (JSONArray) jsonObject.get(KEY_LANGS);
		// An absent "langs" or "symbols" leaves the field null instead of an empty list.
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
	
	public boolean isEnabled() {
		// Checks only the group's own values; the lists inside were filtered in the constructor.
		return com.tallera.android.lib.VisibilityFilter.filter(getDevice(), getLangs(), getPage(), getSymbols());
	}

	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public List<PoiList> getPoiLists() {
		return poiLists;
	}
	
	/**
	 * Replaces the list as given, with no visibility filtering.
	 */
	public void setPoiList(List<PoiList> poiLists) {
		this.poiLists = poiLists;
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
