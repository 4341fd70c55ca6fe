/*
 * Reads one credential entry from a login configuration JSON object and copies its code, login,
 * password and set_symbols values into fields once, at construction. AppLogin.getCredentials
 * builds one of these for each element of its credentials array.
 */
package com.tallera.android.lib.application;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

public class AppCredentials {
    private static final String OPTIONS_KEY_CREDENTIALS_CODE = "code";
    private static final String OPTIONS_KEY_CREDENTIALS_LOGIN = "login";
    private static final String OPTIONS_KEY_CREDENTIALS_PASSWORD = "password";
    private static final String OPTIONS_KEY_SET_SYMBOLS = "set_symbols";

    private String code;
    private String login;
    private String password;

    private Map<String, String> setSymbols;

    public AppCredentials(JSONObject jsonObject) {
        this.code = (String) jsonObject.get(OPTIONS_KEY_CREDENTIALS_CODE);
        this.login = (String) jsonObject.get(OPTIONS_KEY_CREDENTIALS_LOGIN);
        this.password = (String) jsonObject.get(OPTIONS_KEY_CREDENTIALS_PASSWORD);
        // The set_symbols value is cast without a check, and a missing key yields an empty map, so
        // getSetSymbols never returns null.
        this.setSymbols = (Map<String, String>) jsonObject.get(OPTIONS_KEY_SET_SYMBOLS);
        if (setSymbols == null) {
            this.setSymbols = new HashMap<>();
        }
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getCode() {
        return code;
    }

    public Map<String, String> getSetSymbols() {
        return setSymbols;
    }
}
