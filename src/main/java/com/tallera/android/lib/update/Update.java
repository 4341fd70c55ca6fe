/*
 * Wraps the JSON object describing an update and reads its engine, url and size entries on each
 * call. Only the constructor checks anything, and it checks just for null.
 */
package com.tallera.android.lib.update;

import org.json.simple.JSONObject;

/**
 * 
 * Class that holds informations about an update
 * 
 */
public class Update {

    //JSON keys
    private static final String JSON_KEY_ENGINE  = "engine";
    private static final String JSON_KEY_URL = "url";
    private static final String JSON_KEY_SIZE  = "size";

    protected JSONObject jsonObject;

    public Update(JSONObject jsonObject) {
        if (jsonObject==null)
            throw new IllegalArgumentException("Unable to initialize udpdate with null object.");
        this.jsonObject = jsonObject;
    }

    public long getSize() {
        // The cast needs the size stored as a Long; a missing size gives null, and unboxing null
        // throws.
        return (Long)jsonObject.get(JSON_KEY_SIZE);
    }

    public String getURL() {
        return (String)jsonObject.get(JSON_KEY_URL);
    }

    public String getEngine() {
        return (String)jsonObject.get(JSON_KEY_ENGINE);
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }
}
