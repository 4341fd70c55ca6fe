package com.tallera.android.lib.application;

import com.tallera.android.lib.pages.PageUtil;

import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;

/**
 * Purchase behaviour for one product ID, read from its JSON entry.
 */
public class InAppProduct {
    private static final String JSON_KEY_CONSUME = "consume";

    private String productID = null;

    private JSONObject jsonObject = null;

    public InAppProduct(String productID, JSONObject jsonObject) {
        this.jsonObject = jsonObject;
        this.productID = productID;
    }

    /**
     * Get product ID
     * @return {@link String} Product ID
     */
    public String getProductID () {
        return productID;
    }

    /**
     * Whether product should be consumed
     * @return {@link Boolean} Whether product should be consumed
     */
    public boolean getConsume () {
        Boolean consume = (Boolean) jsonObject.get(JSON_KEY_CONSUME);
        // A missing consume key means false; a value that is not a boolean throws
        // ClassCastException.
        return consume != null ? consume : false;
    }

    /**
     * Get map of set symbol(s)
     * @return {@link Map} of symbol(s) to be set after purchase
     */
    public Map<String, String> getSetSymbols() {
        // Delegates to PageUtil, so parsing matches page-level set_symbols.
        return PageUtil.getSetSymbols(jsonObject);
    }

    /**
     * Get set of symbol(s) to be removed
     * @return {@link Set} of symbol(s) to be removed after purchase
     */
    public Set<String> getRemoveSymbols() {
        // Delegates to PageUtil for symbols to remove.
        return PageUtil.getRemoveSymbols(jsonObject);
    }
}
