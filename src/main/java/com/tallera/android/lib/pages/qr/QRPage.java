package com.tallera.android.lib.pages.qr;

import com.tallera.android.lib.VisibilityFilter;
import com.tallera.android.lib.pages.AbstractPage;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A QR page whose lists are rebuilt from the backing JSON on every call, filtered for the current
 * device, language, page and symbols.
 */
public class QRPage extends AbstractPage {

	/****************************
	 * Konstanten
	 ****************************/
	
	// Attributnamen
	private static final String ATTRIBUTE_NAME_APP_ID = "app_id";
	private static final String ATTRIBUTE_NAME_DOMAIN = "domain";
	private static final String ATTRIBUTE_NAME_URL_LIST = "url_list";
	private static final String ATTRIBUTE_NAME_CODE_LIST = "code_list";
	
	/****************************
	 * Öffentliche Methoden
	 ****************************/

	/**
	 * Erstellt eine neue QR-Seite.
	 * 
	 * @param jsonObject Das dazugehörige JSON-Objekt.
	 */
	public QRPage(JSONObject jsonObject) {
		super(jsonObject);
	}

	/**
	 * Liefert die App-ID der QR-Seite.
	 * 
	 * @return Die App-ID oder <code>null</code>, falls sie nicht gesetzt ist.
	 */
	public String getAppID() {
		// Throws instead of returning null, so a null here signals a missing key, never missing
		// JSON.
		if (jsonObject == null) {
			throw new IllegalArgumentException("JSON object must not be null.");
		}
		
		return (String) jsonObject.get(ATTRIBUTE_NAME_APP_ID);
	}
	
	/**
	 * Liefert die Domain für relative URLs zurück.
	 * 
	 * @return Die Domain oder <code>null</code>, falls sie nicht gesetzt ist.
	 */
	public String getDomain() {
		if (jsonObject == null) {
			throw new IllegalArgumentException("JSON object must not be null.");
		}
		
		return (String) jsonObject.get(ATTRIBUTE_NAME_DOMAIN);
	}
	
	/**
	 * Liefert die Liste aller URL-QR-Codes zurück.
	 * 
	 * @return Die Liste mit QR-Objekten.
	 */
	public List<QRObject> getUrlList() {
		return getList(ATTRIBUTE_NAME_URL_LIST);
	}
	
	/**
	 * Liefert die Liste aller Code-QR-Codes zurück.
	 * 
	 * @return Die Liste mit QR-Objekten.
	 */
	public List<QRObject> getCodeList() {
		return getList(ATTRIBUTE_NAME_CODE_LIST);
	}
	
	/**
	 * Returns an empty list, never null, when the key is absent; each call creates new QRObject
	 * instances.
	 */
	private List<QRObject> getList(String key) {
		List<QRObject> list = new ArrayList<QRObject>();
		
		JSONArray jsonArray = (JSONArray) jsonObject.get(key);
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.size(); i++) {
				// Every array element must be a JSON object; other types make the cast throw.
				JSONObject innerJsonObject = (JSONObject) jsonArray.get(i);
				QRObject qrObject = new QRObject(innerJsonObject);
				
				// Entries the filter rejects are dropped, so the result may be shorter than the
				// JSON array and indices do not match.
				if (!VisibilityFilter.filter(qrObject.getDevice(), qrObject.getLangs(), qrObject.getPage(), qrObject.getSymbols())) {
					continue;
				}
				
				list.add(qrObject);
			}
		}
		
		return list;
	}
}
