/*
 * Typed accessors over a description JSON object; setters write into that object, which may be
 * shared with the owning ListItem.
 */
package com.tallera.android.lib.fragments.list;

import android.graphics.Color;

import org.json.simple.JSONObject;

import java.util.Locale;

public class ListItemDescription {

    private static final String LIST_ITEM_DESCRIPTION_KEY_DATA = "data";

    private static final String LIST_ITEM_DESCRIPTION_KEY_TYPE = "type";

    private static final String LIST_ITEM_DESCRIPTION_KEY_ICON = "icon";

    private static final String LIST_ITEM_DESCRIPTION_KEY_COLOR = "color";

    private JSONObject jsonObject;

    public ListItemDescription(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public String getIcon() {
        return (String) jsonObject.get(LIST_ITEM_DESCRIPTION_KEY_ICON);
    }

    public void setIcon(String icon) {
        jsonObject.put(LIST_ITEM_DESCRIPTION_KEY_ICON, icon);
    }

    /**
     * Parses strings like "#RRGGBB" with Color.parseColor into an ARGB int, and returns null when
     * no colour is stored. An unrecognised string makes parseColor throw IllegalArgumentException.
     */
    public Integer getColor() {
        String colorString = (String) jsonObject.get(LIST_ITEM_DESCRIPTION_KEY_COLOR);
        return colorString == null ? null : Color.parseColor(colorString);
    }

    public void setColor(String color) {
        jsonObject.put(LIST_ITEM_DESCRIPTION_KEY_COLOR, color);
    }

    /**
     * Matching ignores case, so "distance" gives DISTANCE; a missing or unknown type prints the
     * stack trace and returns null.
     */
    public ListItemDescriptionType getType() {
        ListItemDescriptionType type = null;
        try {
            type = ListItemDescriptionType.valueOf(((String) jsonObject.get(LIST_ITEM_DESCRIPTION_KEY_TYPE)).toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return type;
    }

    /**
     * Stores the constant's name, which getType reads back unchanged.
     */
    public void setType(ListItemDescriptionType type) {
        jsonObject.put(LIST_ITEM_DESCRIPTION_KEY_TYPE, type.name());
    }

    public String getData() {
        return (String) jsonObject.get(LIST_ITEM_DESCRIPTION_KEY_DATA);
    }

    public void setData(String data) {
        jsonObject.put(LIST_ITEM_DESCRIPTION_KEY_DATA, data);
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

}
