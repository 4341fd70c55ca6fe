/*
 * Exposes a cart page's configuration from the JSON held by AbstractPage, reading each value on
 * every call. It covers labels for the cart screens, the order url, data file names, display flags
 * with fixed defaults, string maps for params and symbols, the list of cart options, and which
 * client fields apply. Map and list getters build new collections each time from the current JSON.
 * ClientFields, an inner class, wraps the "client_fields" object and answers per-field lookups.
 */
package com.tallera.android.lib.pages.cart;

import com.tallera.android.lib.pages.AbstractPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CartPage extends AbstractPage {

    private static final String ATTRIBUTE_NAME_TITLE_CART = "order_cart";
    private static final String ATTRIBUTE_NAME_TITLE_CLIENTS = "order_client";
    private static final String ATTRIBUTE_NAME_TITLE_OPTIONS = "order_options";
    private static final String ATTRIBUTE_NAME_TITLE_SEND = "order_send_button";
    private static final String ATTRIBUTE_NAME_TITLE_MY_CLIENTS = "my_clients";
    private static final String ATTRIBUTE_NAME_TITLE_COMMON_CLIENTS = "common_clients";
    private static final String ATTRIBUTE_NAME_TITLE_SAVED_ORDERS = "saved_orders";
    private static final String ATTRIBUTE_NAME_TITLE_PREVIOUS_ORDERS = "previous_orders";
    private static final String ATTRIBUTE_NAME_ORDER_ERROR = "order_error";
    private static final String ATTRIBUTE_NAME_ORDER_ERROR_LOAD = "order_error_load";
    private static final String ATTRIBUTE_NAME_URL = "url";
    private static final String ATTRIBUTE_NAME_CLIENT_FIELDS = "client_fields";
    private static final String ATTRIBUTE_NAME_SHOW_PRICES = "show_prices";
    private static final String ATTRIBUTE_NAME_SHOW_CUSTOMERS = "show_my_clients";
    private static final String ATTRIBUTE_NAME_ADD_COUNTRY_TAX = "add_country_tax";
    private static final String ATTRIBUTE_NAME_PARAMS = "params";
    private static final String ATTRIBUTE_NAME_SYMBOLS = "symbols";
    private static final String ATTRIBUTE_NAME_OPTIONS = "options";
    private static final String ATTRIBUTE_NAME_FILE_COUNTRIES = "file_countries";
    private static final String ATTRIBUTE_NAME_FILE_CUSTOMERS = "file_customers";
    private static final String ATTRIBUTE_NAME_FILE_ITEMS_DB = "file_items_db";

    public CartPage(JSONObject jsonObject) {
        super(jsonObject);

    }

    /**
     * Overrides the inherited title so this page's title is read from "order_cart".
     */
    @Override
    public String getTitle() {
        return (String) this.jsonObject.get(ATTRIBUTE_NAME_TITLE_CART);
    }

    public String getTitleClients() {
        return (String) this.jsonObject.get(ATTRIBUTE_NAME_TITLE_CLIENTS);
    }

    public String getTitleOptions() {
        return (String) this.jsonObject.get(ATTRIBUTE_NAME_TITLE_OPTIONS);
    }

    public String getTitleSend() {
        return (String) this.jsonObject.get(ATTRIBUTE_NAME_TITLE_SEND);
    }

    public String getTitleMyClients() {
        return (String) this.jsonObject.get(ATTRIBUTE_NAME_TITLE_MY_CLIENTS);
    }

    public String getTitleCommonClients() {
        return (String) this.jsonObject.get(ATTRIBUTE_NAME_TITLE_COMMON_CLIENTS);
    }

    public String getTitleSavedOrders() {
        return (String) this.jsonObject.get(ATTRIBUTE_NAME_TITLE_SAVED_ORDERS);
    }

    public String getTitlePreviousOrders() {
        return (String) this.jsonObject.get(ATTRIBUTE_NAME_TITLE_PREVIOUS_ORDERS);
    }

    public String getOrderError() {
        return (String) this.jsonObject.get(ATTRIBUTE_NAME_ORDER_ERROR);
    }

    public String getOrderErrorLoad() {
        return (String) this.jsonObject.get(ATTRIBUTE_NAME_ORDER_ERROR_LOAD);
    }

    public String getUrl() {
        return (String) this.jsonObject.get(ATTRIBUTE_NAME_URL);
    }

    /**
     * Returns null when the key is absent and a new wrapper on each call otherwise; a key present
     * with JSON null gives a wrapper whose getField throws NullPointerException.
     */
    public ClientFields getClientFields() {
        return this.jsonObject.containsKey(ATTRIBUTE_NAME_CLIENT_FIELDS) ? new ClientFields((JSONObject) this.jsonObject.get(ATTRIBUTE_NAME_CLIENT_FIELDS)) : null;
    }

    /**
     * Absent means true; a present value must be a JSON boolean, and JSON null fails on unboxing.
     * getShowCustomers follows the same rule for "show_my_clients".
     */
    public boolean getShowPrices() {
        return !this.jsonObject.containsKey(ATTRIBUTE_NAME_SHOW_PRICES) ? true : ((Boolean) this.jsonObject.get(ATTRIBUTE_NAME_SHOW_PRICES)).booleanValue();
    }

    public boolean getShowCustomers() {
        return !this.jsonObject.containsKey(ATTRIBUTE_NAME_SHOW_CUSTOMERS) ? true : ((Boolean) this.jsonObject.get(ATTRIBUTE_NAME_SHOW_CUSTOMERS)).booleanValue();
    }

    /**
     * Unlike the two flags above, an absent key here means false.
     */
    public boolean getAddCountryTax() {
        return !this.jsonObject.containsKey(ATTRIBUTE_NAME_ADD_COUNTRY_TAX) ? false : ((Boolean) this.jsonObject.get(ATTRIBUTE_NAME_ADD_COUNTRY_TAX)).booleanValue();
    }

    /**
     * Copies "params" into a new map, and an absent key gives an empty map. Each value is cast to
     * String, so a number or boolean throws ClassCastException, and a JSON null value becomes a
     * null entry.
     */
    public Map<String, String> getParams() {
        Map<String, String> map = new HashMap<String, String>();
        JSONObject array = (JSONObject) this.jsonObject.get(ATTRIBUTE_NAME_PARAMS);
        if (array != null) {
            for (Object key : array.keySet()) {
                map.put(key.toString(), (String) array.get(key));
            }
        }
        return map;
    }

    /**
     * Same copying rules as getParams, applied to "symbols"; the result is a string map, not the
     * Symbol list a Tab reads.
     */
    public Map<String, String> getSymbols() {

        Map<String, String> map = new HashMap<String, String>();
        JSONObject array = (JSONObject) this.jsonObject.get(ATTRIBUTE_NAME_SYMBOLS);
        if (array != null) {
            for (Object key : array.keySet()) {
                map.put(key.toString(), (String) array.get(key));
            }
        }
        return map;
    }

    /**
     * An absent key returns null, and a present one returns a list. "options": [] and "options":
     * null both give an empty list, and each element must be a JSON object.
     */
    public List<CartOption> getOptions() {

        if (this.jsonObject.containsKey(ATTRIBUTE_NAME_OPTIONS)) {
            List<CartOption> options = new ArrayList<CartOption>();
            JSONArray array = (JSONArray) this.jsonObject.get(ATTRIBUTE_NAME_OPTIONS);
            if (array != null) {
                for (int pos = 0; pos < array.size(); pos++) {
                    options.add(new CartOption((JSONObject) array.get(pos)));
                }
            }
            return options;
        } else {
            return null;
        }
    }

    /**
     * Returns the configured file name, or null when absent; the two getters below behave the same
     * way.
     */
    public String getFileCountries() {
        return (String) this.jsonObject.get(ATTRIBUTE_NAME_FILE_COUNTRIES);
    }

    public String getFileCustomers() {
        return (String) this.jsonObject.get(ATTRIBUTE_NAME_FILE_CUSTOMERS);
    }

    public String getFileItemsDB() {
        return (String) this.jsonObject.get(ATTRIBUTE_NAME_FILE_ITEMS_DB);
    }

    /**
     * A non-static inner class, so creating one needs a CartPage instance, as getClientFields
     * does.
     */
    public class ClientFields {

        private JSONObject json;

        /**
         * Keys meant for getField, e.g. getField(ATTR_NAME_PHONE).
         */
        public static final String ATTR_NAME_NAME = "name";
        public static final String ATTR_NAME_STREET = "street";
        public static final String ATTR_NAME_CITY = "city";
        public static final String ATTR_NAME_COUNTRY = "country";
        public static final String ATTR_NAME_STATE = "state";
        public static final String ATTR_NAME_ZIP = "zip";
        public static final String ATTR_NAME_COMPANY = "company";
        public static final String ATTR_NAME_COMPANY_ID = "company_id";
        public static final String ATTR_NAME_VAT_ID = "vat_id";
        public static final String ATTR_NAME_PHONE = "phone";
        public static final String ATTR_NAME_EMAIL = "email";

        public ClientFields(JSONObject json) {
            this.json = json;
        }

        /**
         * Returns the Boolean object rather than a primitive, giving three states: TRUE, FALSE, or
         * null when the key is absent; a non-boolean value throws ClassCastException. For
         * {"phone": true}, getField(ATTR_NAME_PHONE) returns TRUE.
         */
        public Boolean getField(String attr) {
            return (Boolean) this.json.get(attr);
        }

    }

}
