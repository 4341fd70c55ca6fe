/*
 * Reads the remote base_url string and the max_cache number from the configuration object.
 */
package com.tallera.android.lib.application;

import org.json.simple.JSONObject;

public class AppRemote {
    private static final String OPTIONS_KEY_BASE_URL = "base_url";
    private static final String OPTIONS_KEY_BASE_MAX_CACHE = "max_cache";

    private JSONObject jsonObject;

    public AppRemote(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public String getBaseUrl() {
        return (String) jsonObject.get(OPTIONS_KEY_BASE_URL);
    }

    public long getMaxCache() {
        // Going through Number accepts integer or fractional values, so 10.7 becomes 10. A missing
        // key throws NullPointerException.
        return ((Number) jsonObject.get(OPTIONS_KEY_BASE_MAX_CACHE)).longValue();
    }
}
