/*
 * Stores input values for each form ID, along with the sets of required and upload inputs and the
 * Views shown for each input. Components push values through updateValue and register Views
 * through updateView. highlightMissingInputs checks required inputs against the stored values and
 * toggles each View's required marker. After that call, every updateValue refreshes the marker for
 * the changed input until cancelHighlighting is called. getBundle flattens only the values into a
 * Bundle, and the Bundle constructor, through eatBundle, replays them through updateValue.
 */
package com.tallera.android.lib.components.form;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.tallera.android.lib.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FormManager {

	private static final String FORM_ID_TAG = "form_";
	private static final String INPUT_ID_TAG = "_input_";
	private static final String INPUT_IDS_TAG = "_inputids";
	private static final String FORM_IDS_TAG = "formids";

	private Map<String, Map<String, Serializable>> formValuesMap;
	private Map<String, Set<String>> requiredInputsMap;
	private Map<String, Set<String>> uploadInputsMap;
	private Map<String, Map<String, View>> formViewsMap;

	/**
	 * True between highlightMissingInputs and cancelHighlighting; while it is true, updateValue
	 * re-marks the input it changes.
	 */
	private boolean missingInputsHighlighted;

	private int managerID;

	public FormManager(final int managerID) {
		this.formValuesMap = new HashMap<String, Map<String, Serializable>>();
		this.requiredInputsMap = new HashMap<String, Set<String>>();
		this.uploadInputsMap = new HashMap<String, Set<String>>();
		this.formViewsMap = new HashMap<String, Map<String, View>>();
		this.missingInputsHighlighted = false;
		this.managerID = managerID;
	}

	public FormManager(final int managerID, final Bundle bundle) {
		this(managerID);
		eatBundle(bundle);
	}

	public void updateValue(final String formID, final String inputID, final Serializable value) {
		// For an unknown form this is a new empty map that only becomes stored by the put below;
		// for a known form the same map is put back.
		final Map<String, Serializable> formValuesMap = getFormValues(formID);
		if (value != null) {
			formValuesMap.put(inputID, value);
		} else {
			// A null value removes the input, so getMissingInputs then reports it as missing if it
			// is required.
			formValuesMap.remove(inputID);
		}
		this.formValuesMap.put(formID, formValuesMap);

		if (missingInputsHighlighted) {
			// If missing inputs are currently highlighted, we have to highlight
			// or unhighlight the input, depending on the new value

			boolean isMissing = getMissingInputs(formID).contains(inputID);

			View view = getFormViews(formID).get(inputID);
			if (view != null) {
				setHighlight(view, isMissing);
			}
		}
	}

	/**
	 * For a known form this returns the live stored map, so changing it changes the manager. For
	 * an unknown form it returns a new empty map that is never stored.
	 */
	public Map<String, Serializable> getFormValues(final String formID) {
		Map<String, Serializable> formValues = formValuesMap.get(formID);
		return formValues == null ? new HashMap<String, Serializable>() : formValues;
	}

	public void addRequiredInput(final String formID, final String inputID) {
		// Uses the same get-or-new-then-put pattern as updateValue, so the first required input of
		// a form creates its set. Adding a duplicate has no effect.
		Set<String> requiredInputs = getRequiredInputs(formID);
		requiredInputs.add(inputID);
		requiredInputsMap.put(formID, requiredInputs);
	}

	private Set<String> getRequiredInputs(final String formID) {
		Set<String> requiredInputs = requiredInputsMap.get(formID);
		return requiredInputs == null ? new HashSet<String>() : requiredInputs;
	}

	public Set<String> getUploadInputs(final String formID) {
		Set<String> uploadInputs = uploadInputsMap.get(formID);
		return uploadInputs == null ? new HashSet<String>() : uploadInputs;
	}

	public void addUploadInput(final String formID, final String inputID) {
		Set<String> uploadInputs = getUploadInputs(formID);
		uploadInputs.add(inputID);
		uploadInputsMap.put(formID, uploadInputs);
	}

	/**
	 * An input is missing when it has no value or its value is Boolean false. Example: required
	 * {a, b, c} with values {a: "x", b: false} gives {b, c}. Any non-Boolean value, even an empty
	 * string, counts as present.
	 */
	public Set<String> getMissingInputs(final String formID) {
		Set<String> requiredInputs = getRequiredInputs(formID);
		Map<String, Serializable> formValues = getFormValues(formID);
		Set<String> missingInputs = new HashSet<String>();

		for (String inputID : requiredInputs) {
			if (!formValues.containsKey(inputID)) {
				// Not set
				missingInputs.add(inputID);
			} else if (formValues.get(inputID) instanceof Boolean && !(Boolean) formValues.get(inputID)) {
				// Set, but false
				missingInputs.add(inputID);
			}
		}

		return missingInputs;
	}

	public Map<String, View> getFormViews(final String tabNumber) {
		Map<String, View> formViews = formViewsMap.get(tabNumber);
		return formViews == null ? new HashMap<String, View>() : formViews;
	}

	public void updateView(final String tabNumber, final String inputID, final View view) {
		Map<String, View> formViewsMap = getFormViews(tabNumber);
		if (view != null) {
			formViewsMap.put(inputID, view);
		} else {
			formViewsMap.remove(inputID);
		}
		this.formViewsMap.put(tabNumber, formViewsMap);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public Set<String> highlightMissingInputs(final String formID) {
		// Get the set of missing inputs
		Set<String> missingInputs = getMissingInputs(formID);

		// Get a map of inputID -> View
		Map<String, View> formViews = getFormViews(formID);

		// Loop over all inputIDs
		for (String inputID : formViews.keySet()) {
			// Get the matching View
			View view = formViews.get(inputID);
			if (view == null) {
				// If we have no View, we can't highlight the tabs/field - next
				// please.
				continue;
			}

			// Set the highlighting accordingly
			setHighlight(view, missingInputs.contains(inputID));
		}

		// From now on updateValue keeps the marker of each changed input in step with its new
		// value.
		missingInputsHighlighted = true;
		return missingInputs;
	}

	public void cancelHighlighting() {
		missingInputsHighlighted = false;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setHighlight(final View view, final boolean highlighted) {
		// Only Views that contain a requiredLayout child are changed; the marker is shown when
		// highlighted and hidden (GONE) otherwise.
		if (view.findViewById(R.id.requiredLayout) != null) {
			// Form-components
			if (highlighted) {
				view.findViewById(R.id.requiredLayout).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.requiredLayout).setVisibility(View.GONE);
			}
		}
	}

	public int getManagerID() {
		return managerID;
	}

	/**
	 * Key layout: formids lists the form IDs, form_<formID>_inputids lists that form's input IDs,
	 * and each value sits under form_<formID>_input_<inputID>. For example, form f1 with input
	 * name is stored under form_f1_input_name. Views, required and upload sets, and managerID are
	 * not written.
	 */
	public Bundle getBundle() {
		final Bundle bundle = new Bundle();

		final ArrayList<String> formIDs = new ArrayList<String>();
		for (String formID : formValuesMap.keySet()) {
			formIDs.add(formID);
			final ArrayList<String> inputIDs = new ArrayList<String>();
			final Map<String, Serializable> formValues = formValuesMap.get(formID);
			for (String inputID : formValues.keySet()) {
				inputIDs.add(inputID);
				bundle.putSerializable(FORM_ID_TAG + formID + INPUT_ID_TAG + inputID, formValues.get(inputID));
			}
			bundle.putStringArrayList(FORM_ID_TAG + formID + INPUT_IDS_TAG, inputIDs);
		}
		bundle.putStringArrayList(FORM_IDS_TAG, formIDs);

		return bundle;
	}

	/**
	 * A non-null bundle must hold the lists written by getBundle, because a missing list gives
	 * null and the loop then throws. Values go through updateValue, so highlighting rules apply to
	 * them too.
	 */
	public void eatBundle(final Bundle bundle) {
		if (bundle != null) {
			for (String formID : bundle.getStringArrayList(FORM_IDS_TAG)) {
				for (String inputID : bundle.getStringArrayList(FORM_ID_TAG + formID + INPUT_IDS_TAG)) {
					updateValue(formID, inputID, bundle.getSerializable(FORM_ID_TAG + formID + INPUT_ID_TAG + inputID));
				}
			}
		}
	}
}
