/*
 * Builds one QR code entry from a JSON object. It first reads id, target, data and page as plain
 * strings, then parses the optional device, the language list and the symbol list, leaving each
 * null when its key is absent. Null on these four fields means "no restriction" (see the field
 * comments). QRPage.getList hands them to VisibilityFilter.filter to decide whether the entry is
 * kept. Setters overwrite the fields without further checks.
 */
package com.tallera.android.lib.pages.qr;

import com.tallera.android.lib.Device;
import com.tallera.android.lib.Symbol;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class QRObject {
	
	// JSON-Keys
	private static final String KEY_ID = "id";
	private static final String KEY_TARGET = "target";
	private static final String KEY_DATA = "data";
	
	private static final String KEY_LANGS = "langs";
	private static final String KEY_DEVICE = "device";
	private static final String KEY_SYMBOLS = "symbols";
	
	private static final String KEY_PAGE = "page";
	
	// Attribute
	private String id;
	private String target;
	private String data;
	
	private List<String> langs = null;						// Falls null, gelten alle Sprachen.
	private Device device = null;							// Falls null, gelten alle Geräte.
	private List<Symbol> symbols = null;					// Falls null, gelten alle Symbole.
	private String page = null;								// Falls null, gilt Seite.
	
	@SuppressWarnings("unchecked")
	public QRObject(JSONObject jsonObject) {
		
		// Pflichtfelder
		setId((String) jsonObject.get(KEY_ID));
		// A missing key gives null here. A value that is present but not a JSON string throws
		// ClassCastException.
		setTarget((String) jsonObject.get(KEY_TARGET));
		setData((String) jsonObject.get(KEY_DATA));
		// Page is read among the required fields, but a null result is accepted and then means
		// "any page".
		setPage((String) jsonObject.get(KEY_PAGE));
		
		// Optionale Felder
		if (jsonObject.containsKey(KEY_DEVICE)) {
			// The value is upper-cased locale-independently before valueOf, so it must
			// match a Device constant exactly once upper-cased; an unknown name throws
			// IllegalArgumentException.
			device = Device.valueOf(String.valueOf(jsonObject.get(KEY_DEVICE)).toUpperCase(Locale.ROOT));
		}
		
		// These locals are shared by the two array loops below and reassigned in each.
		JSONArray array;
		JSONObject symbolObject;
		Symbol symbol;
		
		// A present but empty array yields an empty list, not null, so it does not take the "all
		// languages" path. Each element must be a string, or the cast throws.
		array = (JSONArray) jsonObject.get(KEY_LANGS);
		if (array != null) {
			langs = new ArrayList<String>();
			
			for (Object object : array) {
				langs.add((String) object);
			}
		}
		
		// Each element must itself be a JSON object; it is turned into a Symbol in array order.
		// Any element that fails aborts the whole constructor.
		array = (JSONArray) jsonObject.get(KEY_SYMBOLS);
		if (array != null) {
			symbols = new LinkedList<Symbol>();
			
			for (Object object : array) {
				symbolObject = (JSONObject) object;
				symbol = new Symbol(symbolObject);
				symbols.add(symbol);
			}
		}
	}
	
	// Getter und Setter
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String type) {
		this.target = type;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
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
