/*
 * Wraps one language entry of the configuration and reads its code, title, time and date strings,
 * units and default flag on each call. The two converter methods turn the raw time and date
 * strings into AppTimeFormat and AppDateFormat values, and return null for text they do not
 * recognise.
 */
package com.tallera.android.lib.application;

import java.util.Locale;

import org.json.simple.JSONObject;

public class AppLang {

    private static final String CONFIG_JSON_KEY_CODE = "code";
    private static final String CONFIG_JSON_KEY_TITLE = "title";
    private static final String CONFIG_JSON_KEY_TIME = "time";
    private static final String CONFIG_JSON_KEY_DATE = "date";
    private static final String CONFIG_JSON_KEY_UNITS = "units";
    private static final String CONFIG_JSON_KEY_DEFAULT = "default";

    private static final String TIME_FORMAT_12HOUR = "12hour";
    private static final String TIME_FORMAT_24HOUR = "24hour";

    private static final String DATE_FOMAT_SLASH = "dd/mm/yyyy";
    private static final String DATE_FORMAT_DASH = "dd-mm-yyyy";
    private static final String DATE_FORMAT_DMY_DOT = "dd.mm.yyyy";

    private JSONObject jsonObject;

    public AppLang(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public String getCode() {
        return (String) jsonObject.get(CONFIG_JSON_KEY_CODE);
    }

    public String getTitle() {
        return (String) jsonObject.get(CONFIG_JSON_KEY_TITLE);
    }

    public String getTime() {
        return (String) jsonObject.get(CONFIG_JSON_KEY_TIME);
    }

    public String getDate() {
        return (String) jsonObject.get(CONFIG_JSON_KEY_DATE);
    }

    public AppUnits getUnits() {
        // The text is upper-cased with the root locale, so "imperial" gives IMPERIAL whatever the
        // device language. A missing key gives null, and unknown text throws
        // IllegalArgumentException.
        return jsonObject.get(CONFIG_JSON_KEY_UNITS) != null ? AppUnits.valueOf(jsonObject.get(CONFIG_JSON_KEY_UNITS).toString().toUpperCase(Locale.ROOT)) : null;
    }

    public boolean isDefault() {
        // An absent key means false; a present key must hold a Boolean.
        return jsonObject.containsKey(CONFIG_JSON_KEY_DEFAULT) ? (boolean) jsonObject.get(CONFIG_JSON_KEY_DEFAULT) : false;
    }

    public AppTimeFormat getAppTimeFromString() {
        String time = getTime();
        if (getTime() != null) {
            // Matching is exact and case-sensitive: "24hour" maps, but "24Hour" falls through to
            // null.
            switch (time) {
                case TIME_FORMAT_24HOUR:
                    return AppTimeFormat.TIME_24HOUR;
                case TIME_FORMAT_12HOUR:
                    return AppTimeFormat.TIME_12HOUR;
            }
        }
        return null;
    }

    public AppDateFormat getAppDateFromString() {
        String date = getDate();
        if (getDate() != null) {
            // Only three day-month-year layouts are recognised; for example, "dd.mm.yyyy" gives
            // DATE_DMY_DOT. The month-first and year-first constants are never returned here.
            switch (date) {
                case DATE_FOMAT_SLASH:
                    return AppDateFormat.DATE_DMY_SLASH;
                case DATE_FORMAT_DMY_DOT:
                    return AppDateFormat.DATE_DMY_DOT;
                case DATE_FORMAT_DASH:
                    return AppDateFormat.DATE_DMY_DASH;
            }
        }
        return null;
    }
}
