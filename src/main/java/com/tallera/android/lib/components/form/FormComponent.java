/*
 * Base for form input components that read their form ID, input ID, required flag, label and
 * default from the component's JSON and connect to a shared FormManager. setFormManager registers
 * a required input with the manager, and getFormManagerValue reads this input's current value back
 * from it. setFormManager must therefore run before that read.
 */
package com.tallera.android.lib.components.form;

import com.tallera.android.lib.components.Component;
import com.tallera.android.lib.pages.Tab;

import java.io.Serializable;

import org.json.simple.JSONObject;

public abstract class FormComponent extends Component {

	protected static final String COMPONENT_KEY_FORM_ID = "form_id";
	protected static final String COMPONENT_KEY_INPUT_ID = "input_id";
	protected static final String COMPONENT_KEY_REQUIRED = "required";
	protected static final String COMPONENT_KEY_LABEL = "label";
	protected static final String COMPONENT_KEY_DEFAULT = "default";

	private FormManager formManager;

	public FormComponent(JSONObject jsonObject, Tab tab) {
		super(jsonObject, tab);
	}

	public String getFormID() {
		return (String) getJsonObject().get(COMPONENT_KEY_FORM_ID);
	}

	public String getInputID() {
		return (String) getJsonObject().get(COMPONENT_KEY_INPUT_ID);
	}

	/**
	 * Returns false when the key is absent. A present key must hold a Boolean, because any other
	 * type fails the cast and a JSON null fails on unboxing.
	 */
	public boolean isRequired() {
		return !getJsonObject().containsKey(COMPONENT_KEY_REQUIRED) ? false : (Boolean) getJsonObject().get(COMPONENT_KEY_REQUIRED);
	}

	public String getLabel() {
		return (String) getJsonObject().get(COMPONENT_KEY_LABEL);
	}

	/**
	 * Returns null when no default key exists; otherwise each call wraps the nested JSON object in
	 * a new FormInputDefault.
	 */
	public FormInputDefault getDefault() {
		return getJsonObject().containsKey(COMPONENT_KEY_DEFAULT) ? new FormInputDefault((JSONObject) getJsonObject().get(COMPONENT_KEY_DEFAULT)) : null;
	}

	public FormManager getFormManager() {
		return formManager;
	}

	public void setFormManager(FormManager formManager) {
		this.formManager = formManager;

		if (isRequired()) {
			this.formManager.addRequiredInput(getFormID(), getInputID());
		}
	}

	/**
	 * Throws NullPointerException if no manager has been set. Returns null when the input has no
	 * stored value, because getFormValues gives an empty map for an unknown form.
	 */
	public Serializable getFormManagerValue() {
		return getFormManager().getFormValues(getFormID()).get(getInputID());
	}
}
