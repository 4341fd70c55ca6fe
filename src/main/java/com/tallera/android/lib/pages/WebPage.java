/*
 * Reads a web page's settings from the JSON kept by AbstractPage: the "url" string and whether
 * navigation buttons are shown.
 */
package com.tallera.android.lib.pages;

import org.json.simple.JSONObject;

public class WebPage extends AbstractPage {

    private static final String ATTRIBUTE_NAME_URL = "url";
    private static final String ATTRIBUTE_NAME_NAVIGATION_BUTTONS = "navigation_buttons";

    public WebPage(JSONObject jsonObject) {
        super(jsonObject);
    }

    public String getUrl() {
        return (String) this.jsonObject.get(ATTRIBUTE_NAME_URL);
    }

    public boolean getNavigationButtons() {
        Boolean navigation = (Boolean) this.jsonObject.get(ATTRIBUTE_NAME_NAVIGATION_BUTTONS);
        // An absent key or JSON null gives true; only an explicit false hides the buttons.
        return navigation != null ? navigation.booleanValue() : true;
    }

}
