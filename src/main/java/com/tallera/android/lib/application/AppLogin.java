/*
 * Wraps the login configuration: the login type, the text_* strings, the url, the cancellable and
 * permanent flags, a list of accepted credentials and the symbols to set. Values are read from the
 * JSON object on every call. getCredentials and getSetSymbols build new collections each time, so
 * changes to the returned list or map do not reach the configuration.
 */
package com.tallera.android.lib.application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AppLogin {
    private static final String OPTIONS_KEY_TYPE = "type";
    private static final String OPTIONS_KEY_TEXT_TITLE = "text_title";
    private static final String OPTIONS_KEY_TEXT_INTRO = "text_intro";
    private static final String OPTIONS_KEY_TEXT_BUTTON = "text_button";
    private static final String OPTIONS_KEY_TEXT_CANCEL = "text_cancel";
    private static final String OPTIONS_KEY_TEXT_CODE = "text_code";
    private static final String OPTIONS_KEY_TEXT_LOGIN = "text_login";
    private static final String OPTIONS_KEY_TEXT_PASSWORD = "text_password";
    private static final String OPTIONS_KEY_TEXT_ERROR = "text_error";
    private static final String OPTIONS_KEY_TEXT_CONNECTION_ERROR = "text_connection_error";
    private static final String OPTIONS_KEY_URL = "url";
    private static final String OPTIONS_KEY_CANCELLABLE = "cancellable";
    private static final String OPTIONS_KEY_PERMANENT = "permanent";
    private static final String OPTIONS_KEY_CREDENTIALS = "credentials";
    private static final String OPTIONS_KEY_SET_SYMBOLS = "set_symbols";

    private JSONObject jsonObject;

    public enum LoginType {
        LOGIN, CODE
    }

    public AppLogin(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public LoginType getType() {
        // The type key is required. A missing key throws NullPointerException, "code" gives CODE,
        // and any text other than login or code makes valueOf throw IllegalArgumentException.
        return LoginType.valueOf(jsonObject.get(OPTIONS_KEY_TYPE).toString().toUpperCase(Locale.ROOT));
    }

    public String getTextTitle() {
        return (String) jsonObject.get(OPTIONS_KEY_TEXT_TITLE);
    }

    public String getTextIntro() {
        return (String) jsonObject.get(OPTIONS_KEY_TEXT_INTRO);
    }

    public String getTextButton() {
        return (String) jsonObject.get(OPTIONS_KEY_TEXT_BUTTON);
    }

    public String getTextCancel() {
        return (String) jsonObject.get(OPTIONS_KEY_TEXT_CANCEL);
    }

    public String getTextCode() {
        return (String) jsonObject.get(OPTIONS_KEY_TEXT_CODE);
    }

    public String getTextLogin() {
        return (String) jsonObject.get(OPTIONS_KEY_TEXT_LOGIN);
    }

    public String getTextPassword() {
        return (String) jsonObject.get(OPTIONS_KEY_TEXT_PASSWORD);
    }

    public String getTextError() {
        return (String) jsonObject.get(OPTIONS_KEY_TEXT_ERROR);
    }

    public String getTextConnectionError() {
        return (String) jsonObject.get(OPTIONS_KEY_TEXT_CONNECTION_ERROR);
    }

    public String getUrl() {
        return (String) jsonObject.get(OPTIONS_KEY_URL);
    }

    public boolean isCancellable() {
        // Both flags default to false when their key is absent; a present key must hold a Boolean.
        return jsonObject.containsKey(OPTIONS_KEY_CANCELLABLE) ? (boolean) jsonObject.get(OPTIONS_KEY_CANCELLABLE) : false;
    }

    public boolean isPermanent() {
        return jsonObject.containsKey(OPTIONS_KEY_PERMANENT) ? (boolean) jsonObject.get(OPTIONS_KEY_PERMANENT) : false;
    }

    public List<AppCredentials> getCredentials() {
        List<AppCredentials> list = new ArrayList<>();
        // A missing credentials array gives an empty list, never null. Each element must be a JSON
        // object, or the cast throws ClassCastException.
        JSONArray array = (JSONArray) jsonObject.get(OPTIONS_KEY_CREDENTIALS);

        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject credentialsObj = (JSONObject) array.get(i);
                // Each AppCredentials reads its fields once, at construction, so the list is a
                // snapshot of the array.
                list.add(new AppCredentials(credentialsObj));
            }
        }

        return list;
    }

    public Map<String, String> getSetSymbols() {
        Map<String, String> map = new HashMap<>();
        JSONObject setSymbolsObj = (JSONObject) jsonObject.get(OPTIONS_KEY_SET_SYMBOLS);

        if (setSymbolsObj != null) {
            Set<Object> symbolSet = setSymbolsObj.keySet();
            for (Object symbol : symbolSet) {
                Object value = setSymbolsObj.get(symbol);
                // Keys are turned into strings with toString and values are cast to String, so
                // {"vip":"1"} gives vip -> 1. A non-string value throws ClassCastException, and a
                // JSON null is stored as null.
                map.put(symbol.toString(), (String) value);
            }
        }

        return map;
    }
}
