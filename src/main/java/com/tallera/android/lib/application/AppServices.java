/*
 * Exposes the rating string from the services section of the configuration; it is read on each
 * call and is null when absent.
 */
package com.tallera.android.lib.application;

import org.json.simple.JSONObject;

public class AppServices {

    private static final String CONFIG_KEY_RATING = "rating";

    private JSONObject jsonObject;

    public AppServices(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public String getRating() {
        return (String) this.jsonObject.get(CONFIG_KEY_RATING);
    }
}
