package com.tallera.android.lib.components.button;

import org.json.simple.JSONObject;

import java.util.Locale;

/**
 * Wraps the optional "description" object of a button; every getter returns null when the wrapped
 * object is null.
 */
public class ButtonDescription {
	private JSONObject jsonObject;
	
	//button componenten leirdesaren konpontente mota
	private static final String COMPONENT_KEY_TYPE = "type";
	//button componenten leirdesaren azalpena
	private static final String COMPONENT_KEY_DATA = "data";
	//button componenten leirdesaren testuaren kolorea
	private static final String COMPONENT_KEY_COLOR = "color";
	//button componenten leirdesaren ikonoa
	private static final String COMPONENT_KEY_ICON = "icon";
	
	/**
	 * Set by the caller, not read from JSON; passed as format arguments to the TEXT description
	 * string.
	 */
	private String[] textArguments=null;
	
	public ButtonDescription(JSONObject jsonObject) {
		this.jsonObject=jsonObject;
	}
	
	public String getIcon() {
		return jsonObject==null?null:(String) jsonObject.get(COMPONENT_KEY_ICON);
	}
	
	public String getColor() {
		return jsonObject==null?null:(String) jsonObject.get(COMPONENT_KEY_COLOR);
	}
	
	public ButtonType getType() {
		ButtonType buttonType;
		if (jsonObject==null){
			buttonType=null;
		} else {
			// A missing "type" or an unknown name leaves buttonType null; the string is
			// upper-cased with a locale-independent rule before lookup.
			String type = (String)jsonObject.get(COMPONENT_KEY_TYPE);
			try {
				buttonType = type==null?null:ButtonType.valueOf(type.toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException e) {
				buttonType = null;
			}
			// Reached when the type is missing or unknown, so TEXT acts as the default.
			if (buttonType==null) {
				//lehenestutzat definituko da
				buttonType=ButtonType.TEXT;
			}
		}
		return buttonType;
	}
	
	public String getData() {
		return jsonObject==null?null:(String) jsonObject.get(COMPONENT_KEY_DATA);
	}

    public void setTextArguments(String... textArguments) {
        this.textArguments = textArguments;
    }

    public String[] getTextArguments() {
        return textArguments;
    }
}
