/*
 * Reads one selectable item of a cart option from its JSON: title, id, default flag and
 * per-currency prices, with the option type supplied by the owning CartOption rather than read
 * from the item.
 */
package com.tallera.android.lib.pages.cart;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

public class CartOptionItem {

    public static final String  ATTR_NAME_ITEM_TITLE    = "item_title";
    public static final String  ATTR_NAME_ITEM_ID       = "item_id";
    private static final String ATTR_NAME_ITEM_DEFAULT  = "item_default";
    private static final String ATTR_NAME_ITEM_PRICE    = "item_price";


    private JSONObject                 json;
    private CartOption.CartOptionType  type;

    public CartOptionItem (JSONObject json, CartOption.CartOptionType type) {
        this.json = json;
        this.type = type;
    }

    public String getTitle () {
        return (String) json.get(ATTR_NAME_ITEM_TITLE);
    }

    public String getItemID () {
        return (String) json.get(ATTR_NAME_ITEM_ID);
    }

    /**
     * Absent means false; a present value must be a JSON boolean, and a JSON null fails when
     * unboxed.
     */
    public boolean isItemDefault () {
        return this.json.containsKey(ATTR_NAME_ITEM_DEFAULT)
               ? ((Boolean) json.get(ATTR_NAME_ITEM_DEFAULT)).booleanValue()
               : false;
    }

    /**
     * Builds a new map on each call, converting any JSON number to float, e.g. {"EUR": 12} gives
     * EUR mapped to 12.0; absent prices give an empty map.
     */
    public Map <String, Float> getPrices () {
        Map <String, Float> map = new HashMap <String, Float>();
        JSONObject array  = (JSONObject) json.get(ATTR_NAME_ITEM_PRICE);
        if (array != null) {
            for (Object key : array.keySet()) {
                map.put(key.toString(), ((Number) array.get(key)).floatValue());
            }
        }
        return map;
    }

    /**
     * Looks for an exact, case-sensitive key match; a missing currency returns 0f, the same as a
     * listed price of zero, so "USD" against only EUR prices yields 0.0.
     */
    public float getPrice (String currency) {
        Map <String, Float> prices = getPrices();
        for (String s : prices.keySet()) {
            if (currency.equals(s)) {
                return prices.get(s);
            }
        }
        return 0f;
    }

    public CartOption.CartOptionType getType () {
        return this.type;
    }
}
