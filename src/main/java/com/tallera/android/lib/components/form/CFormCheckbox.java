/*
 * Renders a boolean form input as a CheckBox whose state is kept in the form manager. getView
 * takes the first initial state it finds: the form manager's stored value, then the JSON default
 * (a literal, or a symbol compared to an expected value), then false. It applies that state so the
 * change listener writes it back, and returns null for hidden or incompatible components.
 */
package com.tallera.android.lib.components.form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.tallera.android.lib.R;
import com.tallera.android.lib.components.Sibling;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.symbols.SymbolManager;

import java.io.Serializable;

import org.json.simple.JSONObject;

public class CFormCheckbox extends FormComponent {
	
	/**
	 * The newest version of the component.
	 */
	public static final int VERSION = 1;

	/**
	 * Create a new CFormCheckbox.
	 * 
	 * @param jsonObject
	 *            The data set of the CFormCheckbox.
	 * @param tab
	 *            The Tab this component is part of.
	 */
	public CFormCheckbox(JSONObject jsonObject, Tab tab) {
		super(jsonObject, tab);
	}

	@Override
	public boolean isCompatible() {
		// Renders only when its own VERSION is at least the value getCompatibility returns.
		return VERSION >= getCompatibility();
	}

	@Override
	public String receiveCommand(Context context, String command) {
		// No commands are handled, so every command yields null.
		return null;
	}

	@Override
	public View getView(Context context, ViewGroup root, ComponentPageFragment page) {
		if (isVisible() && isCompatible()) {

			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.cformcheckbox, root, false);

			CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);

			// Set background
			if (Sibling.NONE == getPreviousSiblingType() || Sibling.HR == getPreviousSiblingType()) {
				// A neighbour of type NONE or HR counts as absent on that side, so the two checks
				// choose the single, first, last or middle drawable.
				if (Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType()) {
					// No siblings
					checkBox.setBackgroundResource(R.drawable.component_background_single_selector);
				} else {
					// Only next sibling
					checkBox.setBackgroundResource(R.drawable.component_background_first_selector);
				}
			} else {
				if (Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType()) {
					// Only previous sibling
					checkBox.setBackgroundResource(R.drawable.component_background_last_selector);
				} else {
					// Previous and next sibling
					checkBox.setBackgroundResource(R.drawable.component_background_middle_selector);
				}
			}

			// Listener
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Every toggle stores the new state under this form and input ID, including
					// the two programmatic ones below.
					getFormManager().updateValue(getFormID(), getInputID(), isChecked);
				}
			});

			Boolean checked;

			// Has formmanager something?
			Serializable obj = getFormManagerValue();
			// A value already held by the form manager wins over the JSON default, so a re-created
			// view keeps the earlier state.
			if (obj != null) {
				checked = (Boolean) obj;
			} else {
				// Has json a default?
				FormInputDefault defaultElement = getDefault();
				if (defaultElement != null) {
					Object id = null;

					switch (defaultElement.getType()) {
					case DATA:
						checked = (boolean) ((Boolean) defaultElement.getValue());
						break;
					case SYMBOL:
						checked = false;
						try {
							id = defaultElement.getValue();
							// A symbol default has the form "key;expected". The box is checked
							// only when symbol key currently equals expected, so "k;1" checks it
							// when k holds "1". Any failure, such as a value without ';', leaves
							// it unchecked.
							String[] ids = id.toString().split(";");
							// Get current symbol
							String symbol = SymbolManager.getInstance().getSymbol(ids[0]);
							// Compare current symbol with default one
							checked = ids[1].equals(symbol);
						} catch (Exception e) {
						}
						break;

					default:
						checked = false;
						break;
					}

				} else {
					// Use default value
					checked = false;
				}
			}

			// Workaround to trigger listener
			checkBox.setChecked(!checked);
			// CompoundButton notifies its listener only on an actual change, so flipping to the
			// opposite first makes onCheckedChanged run with the final value and store it.
			checkBox.setChecked(checked);

			checkBox.setText(StringManager.getInstance().getString(getLabel()));

			return view;
		} else {
			return null;
		}
	}
}
