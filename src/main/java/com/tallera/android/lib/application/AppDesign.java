/*
 * Wraps the design section of the configuration, which must not be null, and hands out wrappers
 * for its images and colors sub-objects. Each getter builds a fresh wrapper over the current
 * sub-object, and the wrappers read their string values on demand.
 */
package com.tallera.android.lib.application;

import org.json.simple.JSONObject;

public class AppDesign {

    private static final String CONFIG_JSON_KEY_COLORS = "colors";
    private static final String CONFIG_JSON_KEY_IMAGES = "images";

    private JSONObject jsonObject;

    public AppDesign(JSONObject jsonObject) {
        if (jsonObject == null)
            throw new IllegalArgumentException("JSON object must not be null.");
        this.jsonObject = jsonObject;
    }

    public AppImages getImages() {
        // A missing images object makes the AppImages constructor throw IllegalArgumentException.
        return new AppImages((JSONObject) this.jsonObject.get(CONFIG_JSON_KEY_IMAGES));
    }

    public AppColors getColors() {
        // AppColors accepts a null sub-object, so a missing colors key fails only later, with a
        // NullPointerException from its getters.
        return new AppColors((JSONObject) this.jsonObject.get(CONFIG_JSON_KEY_COLORS));
    }

    class AppImages {

        private static final String CONFIG_JSON_KEY_LOGO = "logo";
        private static final String CONFIG_JSON_KEY_SPLASH = "splash";

        private JSONObject jsonObject;

        public AppImages(JSONObject jsonObject) {
            if (jsonObject == null)
                throw new IllegalArgumentException("JSON object must not be null.");
            this.jsonObject = jsonObject;
        }

        public String getLogo() {
            // Returns null when the key is absent; a non-string value throws ClassCastException.
            return (String) jsonObject.get(CONFIG_JSON_KEY_LOGO);
        }

        public String getSplash() {
            return (String) jsonObject.get(CONFIG_JSON_KEY_SPLASH);
        }
    }

    class AppColors {

        private static final String CONFIG_JSON_KEY_HEADER_DARK = "header_dark";
        private static final String CONFIG_JSON_KEY_HEADER_LIGHT = "header_light";
        private static final String CONFIG_JSON_KEY_SPLASH = "splash";

        private JSONObject jsonObject;

        public AppColors(JSONObject jsonObject) {
            this.jsonObject = jsonObject;
        }

        public String getSplash() {
            // Each color getter returns the raw string, or null when its key is absent.
            return (String) jsonObject.get(CONFIG_JSON_KEY_SPLASH);
        }

        public String getHeaderLight() {
            return (String) jsonObject.get(CONFIG_JSON_KEY_HEADER_LIGHT);
        }

        public String getHeaderDark() {
            return (String) jsonObject.get(CONFIG_JSON_KEY_HEADER_DARK);
        }
    }

}
