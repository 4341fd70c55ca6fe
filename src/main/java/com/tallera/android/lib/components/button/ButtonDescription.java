package com.tallera.android.lib.components.button;

import com.tallera.android.lib.TalleraApplication;

import org.json.simple.JSONObject;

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
			// Enum.valueOf throws IllegalArgumentException for an unknown name and
			// NullPointerException if "type" is missing, so the null check below never fires; the
			// string is upper-cased with the device locale before lookup.
			buttonType = ButtonType.valueOf(((String)jsonObject.get(COMPONENT_KEY_TYPE)).toUpperCase(TalleraApplication.getInstance().getResources().getConfiguration().locale));
			// Only reachable if valueOf returned null, which it does not, so TEXT acts as the
			// intended default in name only.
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
