package com.tallera.android.lib.pages.map.ar;

import com.tallera.android.lib.pages.map.Poi;

import org.json.simple.JSONObject;

/**
 * An AR point of interest: a Poi with an altitude; equality and hashing use only the id, so two
 * ArPoi with the same id are interchangeable in sets and maps.
 */
public class ArPoi extends Poi {
	
	// JSON-Schlüssel
	private static final String KEY_ALT = "alt";
	
	// Höhe
	private double alt;
	
    /**
     * Konstruiert ein neues AR-Objekt aus einem JSON-Objekt.
	 * 
	 * @param jsonObject Ein JSON-Objekt, welches die nötigen Informationen enthält.
     */
    public ArPoi(JSONObject jsonObject) {
    	super(jsonObject);
    	
    	if (jsonObject.containsKey(KEY_ALT)) {
    		// The cast requires a JSON number with a fractional form; an integral value parsed as
    		// Long throws ClassCastException here.
    		setAlt((Double) jsonObject.get(KEY_ALT));
    	} else {
    		// -1 marks a missing altitude; callers must treat it as "unknown", not as a real
    		// height.
    		setAlt(-1);
    	}
    }

	/**
	 * Liefert die Höhe des RA-Objektes zurück.
	 * 
	 * @return Die Höhe.
	 */
	public double getAlt() {
		return alt;
	}

	/**
	 * Setzt die Höhe des RA-Objektes.
	 * 
	 * @param alt Die Höhe.
	 */
	public void setAlt(double alt) {
		this.alt = alt;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only the id so it stays consistent with equals; a null id hashes to 31.
		result = prime * result + ((this.getId() == null) ? 0 : this.getId().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ArPoi))
			return false;
		
		ArPoi other = (ArPoi) obj;
		
		if (this.getId() == null) {
			if (other.getId() != null)
				return false;
		} else if (!this.getId().equals(other.getId()))
			return false;
		
		return true;
	}

}
