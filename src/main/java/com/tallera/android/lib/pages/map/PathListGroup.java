/*
 * Groups trace lists under one title, read from a JSON object. The constructor builds a PathList
 * for each element of the "list" array and keeps only those whose isEnabled passes, so
 * getPathLists holds no hidden lists unless they are replaced through setPathLists. It then reads
 * the group's own optional page, device, langs and symbols, which isEnabled passes to
 * VisibilityFilter for the group itself.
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

public class PathListGroup
{
	private static final String KEY_TITLE = "title";
	private static final String KEY_LIST = "list";
	private static final String KEY_DEVICE = "device";
	private static final String KEY_LANGS = "langs";
	private static final String KEY_SYMBOLS = "symbols";
	private static final String KEY_PAGE = "page";
	
	private String title;
	private List<PathList> pathLists = new ArrayList<PathList>();
	private List<String> langs = null;
	private Device device = null;
	private List<Symbol> symbols = null;
	private String page = null;
	
	@SuppressWarnings("unchecked")
	public PathListGroup(JSONObject jsonObject)
	{
		// Title
		String mainTitle = (String) jsonObject.get(KEY_TITLE);
		setTitle(mainTitle);
		
		// PathLists
		JSONArray pathLists = (JSONArray) jsonObject.get(KEY_LIST);
		// "list" is required; a missing entry throws NullPointerException. Kept lists stay in
		// array order.
		for (int i = 0; i < pathLists.size(); i++)
		{
			JSONObject pathListObject = (JSONObject) pathLists.get(i);
			
			PathList pathList = new PathList(pathListObject);
			if (pathList.isEnabled()) {
				this.pathLists.add(pathList);
			}
		}
		
		// Page
		setPage((String) jsonObject.get(KEY_PAGE));
		
		// Device property
		if (jsonObject.containsKey(KEY_DEVICE)) {
			// Upper-casing uses the app's configured locale. Device.valueOf throws
			// IllegalArgumentException when no constant matches.
			String deviceName = String.valueOf(jsonObject.get(KEY_DEVICE)).toUpperCase(TalleraApplication.getInstance().getApplicationContext().getResources().getConfiguration().locale);
			this.device = Device.valueOf(deviceName);
		}
		
		// Language property
		JSONArray langsArray = (JSONArray) jsonObject.get(KEY_LANGS);
		// Without "langs" the field stays null rather than becoming an empty list.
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
			// Symbols are kept in array order, each parsed by Symbol's JSON constructor.
			symbols = new LinkedList<Symbol>();
			
			for (Object obj : symbolsArray) {
				Symbol symbol = new Symbol((JSONObject) obj);
				symbols.add(symbol);
			}
		}
	}
	
	public boolean isEnabled() {
		// Only the group's own values are checked here; its lists were already filtered at
		// construction.
		return com.tallera.android.lib.VisibilityFilter.filter(getDevice(), getLangs(), getPage(), getSymbols());
	}

	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public List<PathList> getPathLists() {
		return pathLists;
	}
	
	public void setPathLists(List<PathList> pathLists) {
		this.pathLists = pathLists;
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

	public List<Symbol> getSymbols() {
		return symbols;
	}
	
	public void setSymbols(List<Symbol> symbols) {
		this.symbols = symbols;
	}
	
	public String getPage() {
		return page;
	}
	
	public void setPage(String page) {
		this.page = page;
	}
}
