/*
 * Wraps one currency entry of the configuration JSON and reads its id, name, position and default
 * flag on each call. getPriceString formats a price with the name before or after it, and
 * toSavedCurrency copies the same fields into a cart Currency. Equality and the hash code depend
 * only on the id, so two entries with the same id but different names compare equal.
 */
package com.tallera.android.lib.application;

import com.tallera.android.lib.cart.Currency;

import java.util.Locale;

import org.json.simple.JSONObject;

public class AppCurrency {

    private static final String CONFIG_JSON_KEY_DEFAULT = "default";
    private static final String CONFIG_JSON_KEY_ID = "id";
    private static final String CONFIG_JSON_KEY_NAME = "name";
    private static final String CONFIG_JSON_KEY_POSITION = "position";

    public enum CurrencyPosition {
        PRE, POST
    }

    private JSONObject jsonObject;

    public AppCurrency(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public String getID() {
        return (String) this.jsonObject.get(CONFIG_JSON_KEY_ID);
    }

    public String getName() {
        return (String) this.jsonObject.get(CONFIG_JSON_KEY_NAME);
    }

    public CurrencyPosition getPosition() {
        // The position text is upper-cased and matched to the enum, so "post" gives POST. A
        // missing key gives null, and any other text makes valueOf throw IllegalArgumentException.
        return jsonObject.get(CONFIG_JSON_KEY_POSITION) != null ? CurrencyPosition.valueOf(jsonObject.get(CONFIG_JSON_KEY_POSITION).toString().toUpperCase(Locale.getDefault())) : null;
    }

    public boolean isDefault() {
        // An absent key reads as false; a present key must hold a Boolean.
        return jsonObject.containsKey(CONFIG_JSON_KEY_DEFAULT) ? (boolean) jsonObject.get(CONFIG_JSON_KEY_DEFAULT) : false;
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getID() == null) ? 0 : getID().hashCode());
        return result;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof AppCurrency))
            return false;
        AppCurrency other = (AppCurrency) obj;
        if (getID() == null) {
            if (other.getID() != null)
                return false;
        } else if (!getID().equals(other.getID()))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return this.getID() + " (" + this.getName() + ")";
    }

    public String getPriceString(float price) {
        // A missing position makes getPosition return null; it is formatted as a pre-position,
        // matching toSavedCurrency.
        CurrencyPosition position = getPosition();
        switch (position != null ? position : CurrencyPosition.PRE) {
            case POST:
                // The price gets two decimals in the default locale, so a price of 3.5 with name
                // EUR and POST gives "3.50 EUR".
                return String.format("%.2f", price) + " " + getName();

            case PRE:
                return getName() + " " + String.format("%.2f", price);

            default:
                return "";
        }
    }

    public Currency toSavedCurrency() {
        Currency savedCurrency = new Currency();
        savedCurrency.setCurrencyID(this.getID());
        savedCurrency.setName(this.getName());
        // A missing position is stored as pre-position, because null never equals POST.
        savedCurrency.setPostPosition(this.getPosition() == CurrencyPosition.POST);
        return savedCurrency;
    }
}
