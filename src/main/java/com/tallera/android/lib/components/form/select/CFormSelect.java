/*
 * Form input that lets the user pick one option from the JSON options list, shown as a Spinner
 * dropdown or a RadioGroup depending on select_type. Both views store the chosen option's ID in
 * the FormManager under this component's form and input IDs. Both also preselect the option
 * returned by getDefaultPosition, which prefers a value the manager already holds over the JSON
 * default. Backgrounds depend on the previous and next sibling types, so neighbouring components
 * read as one group. The form manager must be set before getView, because the default lookup and
 * the listeners use it.
 */
package com.tallera.android.lib.components.form.select;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.tallera.android.lib.R;
import com.tallera.android.lib.components.Sibling;
import com.tallera.android.lib.components.form.FormComponent;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.symbols.SymbolManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CFormSelect extends FormComponent {

	public static final int VERSION = 1;

	protected static final String COMPONENT_KEY_SELECT_TYPE = "select_type";
	protected static final String COMPONENT_KEY_OPTIONS = "options";

	public CFormSelect(JSONObject jsonObject, Tab tab) {
		super(jsonObject, tab);
	}

	@Override
	public boolean isCompatible() {
		// Renders only when the compatibility level the component requires is at most VERSION,
		// which is 1.
		return VERSION >= getCompatibility();
	}

	@Override
	public View getView(final Context context, final ViewGroup parent, final ComponentPageFragment componentPageFragment) {
		View view = null;

		// Returns null when the component is hidden or incompatible.
		if (isVisible() && isCompatible()) {
			switch (getSelectType()) {
			case DROPDOWN:
				view = getViewDropdown(context, parent);
				break;
			case RADIOGROUP:
				view = getViewRadioGroup(context, parent);
				break;
			}
		}

		return view;
	}

	private View getViewDropdown(final Context context, final ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.cformselect_dropdown, parent, false);

		// Set background drawables depending on the neighbouring components
		Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
		// A side counts as open when that neighbour is NONE or HR. Both sides open gives single,
		// only the top open gives first, only the bottom open gives last, and anything else gives
		// middle.
		if (((Sibling.NONE == getPreviousSiblingType() || Sibling.HR == getPreviousSiblingType()) && (Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType()))) {
			spinner.setBackgroundResource(R.drawable.component_background_single_selector);
		} else if (Sibling.NONE == getPreviousSiblingType() || Sibling.HR == getPreviousSiblingType()) {
			spinner.setBackgroundResource(R.drawable.component_background_first_selector);
		} else if (Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType()) {
			spinner.setBackgroundResource(R.drawable.component_background_last_selector);
		} else {
			spinner.setBackgroundResource(R.drawable.component_background_middle_selector);
		}

		final List<FormSelectOption> options = getOptions();

		// Index 0 becomes a placeholder that shows the label and has a null ID. getOptions builds
		// a fresh list on each call, so this insert leaves the JSON untouched.
		FormSelectOption placeholderOption = new FormSelectOption(new JSONObject());
		placeholderOption.setID(null);
		placeholderOption.setName(getLabel());
		options.add(0, placeholderOption);

		final ArrayAdapter<FormSelectOption> adapter = new ArrayAdapter<FormSelectOption>(context, R.layout.component_spinner_item, android.R.id.text1, options) {
			{
				setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			}

			@Override
			public View getView(final int position, final View convertView, final ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				((TextView) view.findViewById(android.R.id.text1)).setText(getString(position));
				return view;
			}

			@Override
			public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				((TextView) view.findViewById(android.R.id.text1)).setText(getString(position));
				return view;
			}

			private String getString(final int position) {
				// Option names pass through StringManager for both the closed spinner and the
				// drop-down rows.
				return StringManager.getInstance().getString(getItem(position).getName());
			}
		};
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Position 0 is the placeholder, so passing null removes the stored value. Any
				// other position stores that option's ID.
				if (position == 0) {
					getFormManager().updateValue(getFormID(), getInputID(), null);
				} else {
					getFormManager().updateValue(getFormID(), getInputID(), adapter.getItem(position).getID());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		spinner.setAdapter(adapter);

		// Called after the placeholder insert, so the returned index already counts it. With IDs
		// ["1","2"] and a stored value of "2", the result is 2.
		int defaultPosition = getDefaultPosition(options);

		// With no match, the spinner shows the placeholder.
		spinner.setSelection(defaultPosition == -1 ? 0 : defaultPosition);

		return view;
	}

	private View getViewRadioGroup(final Context context, final ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.cformselect_radiogroup, parent, false);

		// Set background drawables depending on the neighbouring components
		boolean first = false;
		boolean last = false;
		boolean middle = false;
		boolean single = false;
		if ((Sibling.NONE == getPreviousSiblingType() || Sibling.HR == getPreviousSiblingType()) && (Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType())) {
			view.setBackgroundResource(R.drawable.component_background_single);
			single = true;
		} else if (Sibling.NONE == getPreviousSiblingType() || Sibling.HR == getPreviousSiblingType()) {
			view.setBackgroundResource(R.drawable.component_background_first);
			first = true;
		} else if (Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType()) {
			view.setBackgroundResource(R.drawable.component_background_last);
			last = true;
		} else {
			view.setBackgroundResource(R.drawable.component_background_middle);
			middle = true;
		}

		// A missing label hides the label view, and hasLabel below then keeps the first button
		// from taking the top corners.
		if (getLabel() != null) {
			((TextView) view.findViewById(R.id.selectLabel)).setText(StringManager.getInstance().getString(getLabel()));
		} else {
			((TextView) view.findViewById(R.id.selectLabel)).setVisibility(View.GONE);
		}

		final List<FormSelectOption> options = getOptions();

		RadioGroup radioGroup = ((RadioGroup) view.findViewById(R.id.radioGroup));
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// New checked id
				final FormSelectOption selectedOption = options.get(checkedId);
				// Store new value in form-manager
				getFormManager().updateValue(getFormID(), getInputID(), selectedOption.getID());
			}
		});

		int defaultPosition = getDefaultPosition(options);

		for (int i = 0; i < options.size(); i++) {
			FormSelectOption option = options.get(i);
			RadioButton radioButton = (RadioButton) LayoutInflater.from(context).inflate(R.layout.component_radiogroup_item, parent, false);

			// Set backgrounds depending on the option's position and the label
			boolean lastOption = (i == options.size() - 1);
			boolean firstOption = (i == 0);
			boolean hasLabel = getLabel() != null;
			if (lastOption) {
				if (firstOption && !hasLabel) {
					if (single) {
						radioButton.setBackgroundResource(R.drawable.component_overlay_single_selector);
					} else if (first) {
						radioButton.setBackgroundResource(R.drawable.component_overlay_first_selector);
					} else if (middle) {
						radioButton.setBackgroundResource(R.drawable.component_overlay_middle_selector);
					} else if (last) {
						radioButton.setBackgroundResource(R.drawable.component_overlay_last_selector);
					}
				} else if (single || last) {
					radioButton.setBackgroundResource(R.drawable.component_overlay_last_selector);
				} else {
					radioButton.setBackgroundResource(R.drawable.component_overlay_middle_selector);
				}
			} else if (hasLabel) {
				radioButton.setBackgroundResource(R.drawable.component_overlay_middle_selector);
			} else if (firstOption) {
				if (single || first) {
					radioButton.setBackgroundResource(R.drawable.component_overlay_first_selector);
				} else {
					radioButton.setBackgroundResource(R.drawable.component_overlay_middle_selector);
				}
			} else {
				radioButton.setBackgroundResource(R.drawable.component_overlay_middle_selector);
			}

			// Makes the button ID equal its index, which is what the listener above relies on.
			radioButton.setId(i);
			radioButton.setText(StringManager.getInstance().getString(option.getName()));
			radioGroup.addView(radioButton);

			// The listener is already attached, so checking the default button here also writes
			// its ID to the manager.
			radioButton.setChecked(defaultPosition == i);
		}

		return view;
	}

	@Override
	public String receiveCommand(final Context context, final String command) {
		return null;
	}

	public SelectType getSelectType() {
		String selectType = (String) getJsonObject().get(COMPONENT_KEY_SELECT_TYPE);
		// A missing select_type means RADIOGROUP. The text is upper-cased with Locale.ROOT, so
		// dropdown maps to DROPDOWN, while an unknown name makes valueOf throw
		// IllegalArgumentException.
		return selectType == null ? SelectType.RADIOGROUP : SelectType.valueOf(selectType.toUpperCase(Locale.ROOT));
	}

	public List<FormSelectOption> getOptions() {
		List<FormSelectOption> options = new ArrayList<FormSelectOption>();
		// The options key must hold a JSON array of objects; each call builds a new list of new
		// FormSelectOption objects.
		JSONArray jsonArray = (JSONArray) getJsonObject().get(COMPONENT_KEY_OPTIONS);
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject jsonObject = (JSONObject) jsonArray.get(i);
			options.add(new FormSelectOption(jsonObject));
		}

		return options;
	}

	/**
	 * Returns an index into the given list, or -1 when nothing matches.
	 */
	private int getDefaultPosition(final List<FormSelectOption> options) {
		int position = -1;

		Serializable value = getFormManagerValue();
		// A stored value wins: its toString is compared with each option ID, and with no match the
		// method returns -1 without consulting the JSON default.
		if (value != null) {
			for (int i = 0; i < options.size(); i++) {
				if (value.toString().equals(options.get(i).getID())) {
					return i;
				}
			}
			return -1;
		}

		if (getDefault() != null) {
			// A DATA default is compared directly with option IDs, while a SYMBOL default is first
			// resolved through SymbolManager. In both cases the first matching option wins, and an
			// unresolved symbol leaves -1.
			switch (getDefault().getType()) {
				case DATA:
					for (int i = 0; i < options.size(); i++) {
						FormSelectOption option = options.get(i);
						if (getDefault().getValue().equals(option.getID())) {
							position = i;
							break;
						}
					}
					break;
				case SYMBOL:
					String defaultValue = SymbolManager.getInstance().getSymbol(getDefault().getValue().toString());
					if (defaultValue != null) {
						// Symbol has a value - lets see if an option with that value exists
						for (int i = 0; i < options.size(); i++) {
							if (defaultValue.equals(options.get(i).getID())) {
								position = i;
								break;
							}
						}
					}
					break;
			}
		}

		return position;
	}

	public enum SelectType {
		RADIOGROUP, DROPDOWN
	}
}
