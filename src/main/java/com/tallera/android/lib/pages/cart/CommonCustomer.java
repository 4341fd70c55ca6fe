/*
 * Builds a Customer from one JSON entry and an id given by the caller, copying name, address,
 * company and contact fields through Customer's setters. Button title and description are kept as
 * raw keys and turned into text through StringManager each time they are read. When the JSON lacks
 * them, the getters fall back to Customer's own versions.
 */
package com.tallera.android.lib.pages.cart;

import com.tallera.android.lib.cart.Customer;
import com.tallera.android.lib.strings.StringManager;

import org.json.simple.JSONObject;

public class CommonCustomer extends Customer {

    public static final String ATTRIBUTE_NAME_BUTTON_TITLE = "button_title";
    public static final String ATTRIBUTE_NAME_BUTTON_DESCRIPTION = "button_description";
    public static final String ATTRIBUTE_NAME_NAME = "name";
    public static final String ATTRIBUTE_NAME_COUNTRY = "country";
    public static final String ATTRIBUTE_NAME_STATE = "state";
    public static final String ATTRIBUTE_NAME_ZIP = "zip";
    public static final String ATTRIBUTE_NAME_CITY = "city";
    public static final String ATTRIBUTE_NAME_STREET = "street";
    public static final String ATTRIBUTE_NAME_COMPANY = "company";
    public static final String ATTRIBUTE_NAME_COMPANY_ID = "company_id";
    public static final String ATTRIBUTE_NAME_VAT_ID = "vat_id";
    public static final String ATTRIBUTE_NAME_PHONE = "phone";
    public static final String ATTRIBUTE_NAME_EMAIL = "email";

    private String buttonTitle;
    private String buttonDescription;
    /**
     * Comes from the constructor argument, not from the JSON object.
     */
    private String commonID;

    /**
     * Every value is cast to String; an absent key passes null to the setter, and a non-string
     * value throws ClassCastException.
     */
    public CommonCustomer(String id, JSONObject json) {
        super();
        this.commonID = id;
        // Stored unresolved; the text lookup happens only in the getters below.
        this.buttonTitle = (String) json.get(ATTRIBUTE_NAME_BUTTON_TITLE);
        this.buttonDescription = (String) json.get(ATTRIBUTE_NAME_BUTTON_DESCRIPTION);

        setName((String) json.get(ATTRIBUTE_NAME_NAME));
        setStreet((String) json.get(ATTRIBUTE_NAME_STREET));
        setCity((String) json.get(ATTRIBUTE_NAME_CITY));
        setZip((String) json.get(ATTRIBUTE_NAME_ZIP));
        setState((String) json.get(ATTRIBUTE_NAME_STATE));
        setCountry((String) json.get(ATTRIBUTE_NAME_COUNTRY));
        setCompany((String) json.get(ATTRIBUTE_NAME_COMPANY));
        setCompanyId((String) json.get(ATTRIBUTE_NAME_COMPANY_ID));
        setVatId((String) json.get(ATTRIBUTE_NAME_VAT_ID));
        setPhone((String) json.get(ATTRIBUTE_NAME_PHONE));
        setEmail((String) json.get(ATTRIBUTE_NAME_EMAIL));
    }

    public String getCommonID() {
        return this.commonID;
    }

    @Override
    public String getButtonTitle() {
        // A non-null buttonTitle is used as a key for StringManager.getString, so the text follows
        // StringManager's current strings; getButtonDescription below works the same way.
        return this.buttonTitle == null ? super.getButtonTitle() : StringManager.getInstance().getString(buttonTitle);
    }

    @Override
    public String getButtonDescription() {
        return this.buttonDescription == null ? super.getButtonDescription() : StringManager.getInstance().getString(buttonDescription);
    }

}
