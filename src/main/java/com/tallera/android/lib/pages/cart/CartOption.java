/*
 * Wraps one cart option's JSON and reads title, text id, type and items on each call; getItems
 * builds fresh CartOptionItem objects that carry this option's type.
 */
package com.tallera.android.lib.pages.cart;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CartOption {

    private static final String ATTR_NAME_TITLE = "title";
    private static final String ATTR_NAME_TYPE  = "type";
    private static final String ATTR_NAME_TEXT_ID  = "text_id";
    private static final String ATTR_NAME_ITEMS = "items";

    /**
     * Getters read straight from this object, so later changes to it show in every getter.
     */
    private JSONObject json;

    public CartOption (JSONObject json) {
        this.json = json;
    }

    public String getTitle () {
        return (String) json.get(ATTR_NAME_TITLE);
    }

    /**
     * Returns null when "type" is absent. A present value is uppercased with the root locale,
     * and a name outside RADIO, CHECKBOX and TEXT throws IllegalArgumentException.
     */
    public CartOptionType getType () {
        return !json.containsKey(ATTR_NAME_TYPE)
               ? null
               : CartOptionType.valueOf(json.get(ATTR_NAME_TYPE).toString().toUpperCase(Locale.ROOT));
    }

    public String getTextId () {
        return (String) json.get(ATTR_NAME_TEXT_ID);
    }

    /**
     * An absent "items" key gives an empty list; getType is re-evaluated for every item, so an
     * unknown type throws on the first item.
     */
    public List<CartOptionItem> getItems () {
        List<CartOptionItem> items = new ArrayList<CartOptionItem>();
        JSONArray array  = (JSONArray) json.get(ATTR_NAME_ITEMS);
        if (array != null) {
            for (int pos = 0; pos < array.size(); pos++) {
                items.add(new CartOptionItem((JSONObject)array.get(pos), getType()));
            }
        }
        return items;
    }

    /**
     * The names getType accepts after uppercasing, so "radio" in the JSON maps to RADIO.
     */
    public static enum CartOptionType {
        RADIO,
        CHECKBOX,
        TEXT
    }
}
