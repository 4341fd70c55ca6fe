/*
 * Parses a configuration block holding an app ID, a domain, a numeric format and a list of
 * QRObject entries. Entries are filtered through VisibilityFilter on their device, languages, page
 * and symbols, so the stored list holds only visible entries. The list is never null.
 */
package com.tallera.android.lib.pages;

import com.tallera.android.lib.VisibilityFilter;
import com.tallera.android.lib.pages.qr.QRObject;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class IntentUrlsConfig {

	private static final String ATTRIBUTE_NAME_APP_ID = "app_id";
	private static final String ATTRIBUTE_NAME_DOMAIN = "domain";
	private static final String ATTRIBUTE_NAME_FORMAT = "format";
	private static final String ATTRIBUTE_NAME_URL_LIST = "url_list";
	/**
	 * Stands for an absent format key.
	 */
	private static final int FORMAT_NULL = -1;

	private String appID;
	private String domain;
	private int format;
	private List<QRObject> list;

	public IntentUrlsConfig(JSONObject json) {
		// The format is read as a JSON string and parsed, so "3" gives 3 and a non-numeric string
		// throws NumberFormatException.
		String s = (String) json.get(ATTRIBUTE_NAME_FORMAT);
		if (s != null) {
			setFormat(Integer.valueOf(s));
		} else {
			setFormat(FORMAT_NULL);
		}
		setAppID((String) json.get(ATTRIBUTE_NAME_APP_ID));
		setDomain((String) json.get(ATTRIBUTE_NAME_DOMAIN));

		// This local list shadows the field and is only stored through setList after filtering.
		List<QRObject> list = new ArrayList<QRObject>();

		JSONArray array = (JSONArray) json.get(ATTRIBUTE_NAME_URL_LIST);
		if (array != null) {
			for (int i = 0; i < array.size(); i++) {
				JSONObject o = (JSONObject) array.get(i);
				QRObject obj = new QRObject(o);
				// Entries for which the filter returns false are dropped here, before any caller
				// sees the list.
				if (VisibilityFilter.filter(obj.getDevice(), obj.getLangs(),
						obj.getPage(), obj.getSymbols())) {
					list.add(obj);
				}
			}
		}

		setList(list);

	}

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public List<QRObject> getList() {
		return list;
	}

	public void setList(List<QRObject> list) {
		this.list = list;
	}

}
