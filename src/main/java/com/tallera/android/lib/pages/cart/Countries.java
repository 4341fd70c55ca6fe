/*
 * Turns a countries JSON object into Country entries, one per key, each given that key, its object
 * and the shared default from the "default" entry.
 */
package com.tallera.android.lib.pages.cart;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

public class Countries {

    private static final String ATTRIBUTE_NAME_DEFAULT = "default";

    private List<Country> countries = new ArrayList <Country>();
    private String defaultLang = null;

    public Countries (JSONObject json) {
        this.defaultLang = (String) json.get(ATTRIBUTE_NAME_DEFAULT);
        // Removing "default" before the loop keeps it from becoming a Country, but it also changes
        // the caller's object; list order follows the JSONObject's key iteration.
        json.remove(ATTRIBUTE_NAME_DEFAULT);
        for (Object key : json.keySet()) {
            this.countries.add(new Country(
                                      key.toString(),
                                      (JSONObject) json.get(key),
                                      this.defaultLang
                                  ));
        }
    }

    public List<Country> getCountries () {
        return this.countries;
    }

    public String getDefaultLang () {
        return this.defaultLang;
    }

}
