/*
 * Describes one drawable trace and its markers, read from a JSON object, plus a static loader for
 * the trace's coordinates. The constructor reads display settings (title, id, default flag, line
 * color, marker hue and icon), the trace key, the points, and the optional device, langs, page and
 * symbols values. isEnabled hands those four visibility values to VisibilityFilter. getPaths
 * resolves a string id to a file path through StringManager, loads the file with FileLoader, and
 * turns each inner array of its "data" array into a Path.
 */
package com.tallera.android.lib.pages.map;

import android.content.Context;
import android.graphics.Color;

import com.tallera.android.lib.Device;
import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.Symbol;
import com.tallera.android.lib.VisibilityFilter;
import com.tallera.android.lib.files.FileLoader;
import com.tallera.android.lib.strings.StringManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class PathList
{
	private static final String KEY_TITLE = "title";
	private static final String KEY_ID = "id";
	private static final String KEY_DEFAULT = "default";
	private static final String KEY_COLOR = "color";
	private static final String KEY_HUE = "marker_hue";
	private static final String KEY_MARKER_ICON = "marker_icon";
	private static final String KEY_POIS = "points";
	private static final String KEY_DEVICE = "device";
	private static final String KEY_LANGS = "langs";
	private static final String KEY_SYMBOLS = "symbols";
	private static final String KEY_PAGE = "page";
	private static final String KEY_TRACE = "trace";
	private static final String KEY_TRACE_DATA = "data";
	
	private String title = null;
	private String id = null;
	private boolean def = false;
	private int color;
	private float poiHue = 0;
	private String poiMarkerIcon = null;
	private List<Poi> pois = new ArrayList<Poi>();
	private List<String> langs = null;
	private Device device = null;
	private List<Symbol> symbols = null;
	private String page = null;
	private String trace = null;
	
	/**
	 * Required entries: "default" as a boolean, since a missing one throws NullPointerException on
	 * unboxing; "color"; "marker_hue" as a whole number, since json-simple parses integers as Long
	 * and a decimal would fail the cast; and "points" as an array. Unlike PoiList, every point is
	 * kept without checking Poi.isEnabled.
	 */
	@SuppressWarnings("unchecked")
	public PathList(JSONObject jsonObject)
	{
		// Title
		setTitle((String) jsonObject.get(KEY_TITLE));
		// Id
		setId((String) jsonObject.get(KEY_ID));
		// Default
		setDefault((Boolean) jsonObject.get(KEY_DEFAULT));
		// Color
		String colorStr = (String) jsonObject.get(KEY_COLOR);
		// Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
		// IllegalArgumentException for a string it does not recognise.
		color = Color.parseColor(colorStr);
		// Poi Hue and marker icon
		long hue = (Long) jsonObject.get(KEY_HUE);
		// The Long hue is widened to float, so 210 becomes 210.0f.
		setPoiHue(hue);
		setPoiMarkerIcon((String) jsonObject.get(KEY_MARKER_ICON));
		// Trace
		setTrace((String) jsonObject.get(KEY_TRACE));
		// Pois
		JSONArray poisArray = (JSONArray) jsonObject.get("points");
		for (int i = 0; i < poisArray.size(); i++)
		{
			JSONObject poiObject = (JSONObject) poisArray.get(i);
			
			Poi poi = new Poi(poiObject);
			pois.add(poi);
		}
		
		// Page
		setPage((String) jsonObject.get(KEY_PAGE));
		
		// Device property
		if (jsonObject.containsKey(KEY_DEVICE)) {
			// The device name is upper-cased with the app's configured locale to match a Device
			// constant. Device.valueOf throws IllegalArgumentException for an unknown name.
			String deviceName = String.valueOf(jsonObject.get(KEY_DEVICE)).toUpperCase(TalleraApplication.getInstance().getApplicationContext().getResources().getConfiguration().locale);
			this.device = Device.valueOf(deviceName);
		}
		
		// Language property
		JSONArray langsArray = (JSONArray) jsonObject.get(KEY_LANGS);
		// An absent "langs" or "symbols" leaves the field null, and that null is what isEnabled
		// passes to the filter.
		if (langsArray != null)
		{
			langs = new ArrayList<String>();
			
			for (Object langObj : langsArray) {
				String lang = (String) langObj; 
				langs.add(lang);
			}
		}
		
		// Symbols
		JSONArray symbolsArray = (JSONArray) jsonObject.get(KEY_SYMBOLS);
		if (symbolsArray != null)
		{
			symbols = new LinkedList<Symbol>();
			
			for (Object symbolsObj : symbolsArray) {
				Symbol symbol = new Symbol((JSONObject) symbolsObj);
				symbols.add(symbol);
			}
		}
	}
	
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

	public boolean isDefault() {
		return def;
	}

	public void setDefault(boolean def) {
		this.def = def;
	}
	
	/**
	 * Returns the paths in file order, or null after any IOException, ParseException or
	 * RuntimeException, which is printed and not rethrown. Callers must check for null.
	 */
	public static List<Path> getPaths(Context context, String pathId)
	{
		List<Path> paths = null;
		
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		
		try
		{
			// Get the file path 
			String filePath = StringManager.getInstance().getString(pathId);
			
			// Load and parse the main JSONObject
			inputStream = FileLoader.getInstance().loadPage(context, filePath, null);
			inputStreamReader = new InputStreamReader(inputStream);

			// The top-level JSON value must be an object; any other type fails the cast with a
			// ClassCastException, which is caught below.
			JSONObject jsonObject = (JSONObject) new JSONParser().parse(inputStreamReader);
			
			paths = new ArrayList<Path>();
			
			// "data" must be an array whose elements are arrays of points; each inner array
			// becomes one Path.
			JSONArray pathArray = (JSONArray) jsonObject.get(KEY_TRACE_DATA);
			for (int i = 0; i < pathArray.size(); i++)
			{
				JSONArray pathPoints =  (JSONArray) pathArray.get(i);
				Path path = new Path(pathPoints);
				paths.add(path);
			}
			
			// Returning here still runs the finally block, so the streams are closed on success
			// too.
			return paths;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (ParseException e) {
			e.printStackTrace();
		}
		catch (RuntimeException e) {
			e.printStackTrace();
		}
		finally
		{
			// The stream is closed before the reader. Exceptions from either close are ignored, so
			// they cannot replace the result.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
			
			if (inputStreamReader != null) {
				try {
					inputStreamReader.close();
				} catch (IOException e) {
				}
			}
		}
		
		// Reached only after one of the catch blocks above.
		return null;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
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

	public List<Poi> getPois() {
		return pois;
	}

	public void setPois(List<Poi> pois) {
		this.pois = pois;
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

	public String getTrace() {
		return trace;
	}

	public void setTrace(String trace) {
		this.trace = trace;
	}

	@Override
	public String toString()
	{
		// Returns the title, which is null when the JSON had no "title".
		return getTitle();
	}
}
