/*
 * Describes one item of a page's bar, built from its JSON object. It holds the icon, target, data
 * and required action, plus optional visibility criteria: device, languages, page and symbols.
 * Optional criteria stay null when their keys are absent. isEnabled passes all four criteria to
 * VisibilityFilter, and ComponentPage keeps only items for which it returns true.
 */
package com.tallera.android.lib.pages;

import com.tallera.android.lib.Device;
import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.Symbol;
import com.tallera.android.lib.VisibilityFilter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class BarItem {

	public enum BarAction {
		PAGE, COMPONENT
	}

	private static final String KEY_ACTION = "action";
	private static final String KEY_DATA = "data";
	private static final String KEY_DEVICE = "device";
	private static final String KEY_ICON = "icon";
	private static final String KEY_LANGS = "langs";
	private static final String KEY_PAGE = "page";
	private static final String KEY_SYMBOLS = "symbols";
	private static final String KEY_TARGET = "target";

	private String icon;
	private String target;
	private String data;
	private BarAction action;

	private List<String> langs = null;
	private Device device = null;
	private List<Symbol> symbols = null;
	private String page = null;

	/**
	 * The action key is required: a missing value throws NullPointerException, and a value other
	 * than page or component throws IllegalArgumentException. Unlike AbstractPage, it upper-cases
	 * with the default locale.
	 */
	public BarItem(JSONObject json) {
		setIcon((String) json.get(KEY_ICON));
		setTarget((String) json.get(KEY_TARGET));
		setData((String) json.get(KEY_DATA));
		setAction(BarAction.valueOf(((String) json.get(KEY_ACTION))
				.toUpperCase(Locale.getDefault())));
		setPage((String) json.get(KEY_PAGE));

		// The device name is upper-cased with the locale of the application's current resource
		// configuration, so it needs TalleraApplication to be initialised.
		if (json.containsKey(KEY_DEVICE)) {
			device = Device
					.valueOf(String.valueOf(json.get(KEY_DEVICE)).toUpperCase(
							TalleraApplication.getInstance()
									.getApplicationContext().getResources()
									.getConfiguration().locale));
		}
		// Languages are copied into a new list, with each element cast to String.
		JSONArray array = (JSONArray) json.get(KEY_LANGS);
		if (array != null) {
			langs = new ArrayList<String>();
			for (Object o : array)
				langs.add((String) o);
		}
		// Each symbol element must be a JSON object, and it is wrapped in a Symbol.
		array = (JSONArray) json.get(KEY_SYMBOLS);
		if (array != null) {
			symbols = new LinkedList<Symbol>();
			for (Object o : array) {
				Symbol s = new Symbol((JSONObject) o);
				symbols.add(s);
			}
		}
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

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public BarAction getAction() {
		return action;
	}

	public void setAction(BarAction action) {
		this.action = action;
	}

	/**
	 * Evaluated on each call from the current field values, so setters change the outcome.
	 */
	public boolean isEnabled() {
		return VisibilityFilter.filter(getDevice(), getLangs(), getPage(),
				getSymbols());
	}

}
