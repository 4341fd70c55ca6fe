/*
 * Wraps the update section, which must not be null, and exposes its url and interval.
 */
package com.tallera.android.lib.application;

import org.json.simple.JSONObject;

public class AppUpdate {

    private static final String JSON_CONFIG_KEY_URL = "url";
    private static final String JSON_CONFIG_KEY_INTERVAL = "interval";

    private JSONObject jsonObject;

    public AppUpdate(JSONObject jsonObject) {
        if (jsonObject == null)
            throw new IllegalArgumentException("JSON object must not be null.");
        this.jsonObject = jsonObject;
    }

    public String getUrl() {
        return (String) this.jsonObject.get(JSON_CONFIG_KEY_URL);
    }

    public long getInterval() {
        // The cast unboxes a Long, so a missing interval throws NullPointerException and a
        // fractional one throws ClassCastException.
        return (long) this.jsonObject.get(JSON_CONFIG_KEY_INTERVAL);
    }
}
