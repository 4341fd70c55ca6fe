/*
 * Wraps the push section of the configuration, which must not be null. It holds a url, an interval
 * and two nested parts: per-platform data strings and notification settings. getData and getNotify
 * wrap the current sub-objects in new instances on each call, and both nested wrappers reject a
 * missing sub-object at construction.
 */
package com.tallera.android.lib.application;

import org.json.simple.JSONObject;

public class AppPush {

    private static final String CONFIG_KEY_URL = "url";
    private static final String CONFIG_KEY_INTERVAL = "interval";
    private static final String CONFIG_JSON_KEY_DATA = "data";
    private static final String CONFIG_JSON_KEY_NOTIFY = "notify";

    private JSONObject jsonObject;

    public AppPush(JSONObject jsonObject) {
        if (jsonObject == null)
            throw new IllegalArgumentException("JSON object must not be null.");
        this.jsonObject = jsonObject;
    }

    public String getURL() {
        return (String) this.jsonObject.get(CONFIG_KEY_URL);
    }

    public Long getInterval() {
        // Returns null when absent. The cast works when the value is a Long, as json-simple
        // produces for integer literals; a fractional interval makes it throw ClassCastException.
        return (Long) this.jsonObject.get(CONFIG_KEY_INTERVAL);
    }

    public AppData getData() {
        // A missing data object throws IllegalArgumentException here rather than returning null.
        return new AppData((JSONObject) this.jsonObject.get(CONFIG_JSON_KEY_DATA));
    }

    public AppNotify getNotify() {
        // A missing notify object throws IllegalArgumentException in the same way.
        return new AppNotify((JSONObject) this.jsonObject.get(CONFIG_JSON_KEY_NOTIFY));
    }

    class AppData {

        private static final String CONFIG_JSON_KEY_IOS = "ios";
        private static final String CONFIG_JSON_KEY_ANDROID = "android";

        private JSONObject jsonObject;

        public AppData(JSONObject jsonObject) {
            if (jsonObject == null)
                throw new IllegalArgumentException("JSON object must not be null.");
            this.jsonObject = jsonObject;
        }

        public String getIos() {
            // Each platform string is null when its key is absent.
            return (String) jsonObject.get(CONFIG_JSON_KEY_IOS);
        }

        public String getAndroid() {
            return (String) jsonObject.get(CONFIG_JSON_KEY_ANDROID);
        }
    }

    class AppNotify {

        private static final String CONFIG_JSON_KEY_ENABLED = "enabled";
        private static final String CONFIG_JSON_KEY_TITLE = "title";
        private static final String CONFIG_JSON_KEY_TEXT = "text";
        private static final String CONFIG_JSON_KEY_ICON = "icon";

        private JSONObject jsonObject;

        public AppNotify(JSONObject jsonObject) {
            if (jsonObject == null)
                throw new IllegalArgumentException("JSON object must not be null.");
            this.jsonObject = jsonObject;
        }

        public boolean isEnabled() {
            // The enabled key is required: unboxing a missing value throws NullPointerException.
            return (boolean) this.jsonObject.get(CONFIG_JSON_KEY_ENABLED);
        }

        public String getTitle() {
            // Title, text and icon each return null when their key is absent.
            return (String) this.jsonObject.get(CONFIG_JSON_KEY_TITLE);
        }

        public String getText() {
            return (String) this.jsonObject.get(CONFIG_JSON_KEY_TEXT);
        }

        public String getIcon() {
            return (String) this.jsonObject.get(CONFIG_JSON_KEY_ICON);
        }
    }
}
