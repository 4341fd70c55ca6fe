package com.tallera.android.lib.components.form;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.R;
import com.tallera.android.lib.components.button.ButtonDescription;
import com.tallera.android.lib.components.button.CButton;
import com.tallera.android.lib.forms.SavedForm;
import com.tallera.android.lib.forms.SavedFormValue;
import com.tallera.android.lib.forms.SavedFormsManager;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Component that allow to save data from the current form.
 */
public class CFormSave extends FormComponent {

	
	/**
	 * Unique action for intents filters
	 */
	public static final String INTENT_ACTION_SAVED_FORMS_UPDATED = TalleraApplication.getInstance().getPackageName() + "_savedformsupdated";
		
	/**
	 * Component's parameters
	 */
	private static final String COMPONENT_KEY_PHOTO = "photo";
	private static final String COMPONENT_KEY_ICON = "icon";
	private static final String COMPONENT_KEY_ITEM_ICON = "item_icon";
	private static final String COMPONENT_KEY_DESCRIPTION = "description";
	private static final String COMPONENT_KEY_GROUP_ID = "group_id";
	private static final String COMPONENT_KEY_NAME_TYPE = "name_type";
	private static final String COMPONENT_KEY_NAME_VALUE = "name_value";
	private static final String COMPONENT_KEY_DIALOG = "dialog";
	
	/**
	 * Name assignation types
	 */
	public enum NameType {
		TEXT, INPUT_ID;
	}
	
	/**
	 * Supported component version
	 */
	public final static int VERSION = 1;
	
	/**
	 * In what file are stored the data
	 */
	private String jsonFilename = null;
	
	/**
	 * Saved form when results exists
	 */
	private SavedForm savedForm = null;
	
	/**
	 * Parent fragment
	 */
	private ComponentPageFragment fragment = null;

	/**
	 * Initialize component.
	 * 
	 * @param jsonObj
	 *            JSON object containing component's data.
	 */
	public CFormSave(JSONObject jsonObj, Tab parentTab) {
		super(jsonObj, parentTab);
	}

	@Override
	public boolean isCompatible() {
		return VERSION >= getCompatibility();
	}

	@Override
	public String receiveCommand(Context context, String command) {
		return null;
	}

	@Override
	public View getView(final Context context, ViewGroup parent, final ComponentPageFragment fragment) {
		View layout = null;
		
		if (isVisible() && isCompatible()) {
			layout = CButton.initView(context, parent, getPreviousSiblingType(),
					getNextSiblingType(), getLabel(), getPhoto(), getIcon(), getDescription());
			
			final View overlayLayout = layout.findViewById(R.id.overlayLayout);
			overlayLayout.setTag(this);
			overlayLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A null savedForm means the first save creates a new record; after that the
					// same record is updated.
					SavedForm savedForm = CFormSave.this.savedForm;
					
					if (savedForm == null) {
						savedForm = new SavedForm();
						savedForm.setCreated(Calendar.getInstance().getTime());
					}
					
					savedForm.setGroupID(getGroupID());
					savedForm.setFormID(getFormID());
					savedForm.setJsonFilename(jsonFilename);
					savedForm.setIcon(getItemIcon());
					
					String title = "";
					NameType nameType = getNameType();
					
					if (nameType != null) {
						switch (nameType) {
							case INPUT_ID:
								// The title is taken from another input's current value; a missing
								// value gives an empty title.
								title = getFormManager().getFormValues(getFormID()).get(getNameValue()) == null ? "" :
									String.valueOf(getFormManager().getFormValues(getFormID()).get(getNameValue()));
								break;
							case TEXT:
								title = StringManager.getInstance().getString(getNameValue());
								break;
							default:
						}
					}
					
					savedForm.setTitle(title);
					
					// Old values are dropped before createValues stores the current form values.
					// They are read again from the store, since this object's list is null for a
					// form created here and misses the values stored by its later saves.
					SavedForm storedForm = savedForm.getDatabaseID() == null ? null : SavedFormsManager.getInstance().getSavedForm(savedForm.getDatabaseID());
					if (storedForm != null) {
						storedForm.getValues().clear();
					}
					
					// The form must be created first so it has a database ID for the fragment and
					// for the values that reference it.
					if (CFormSave.this.savedForm == null) {
						SavedFormsManager.getInstance().createForm(savedForm);
						CFormSave.this.savedForm = savedForm;
						if (fragment != null) {
							// Once the form has an ID the page can offer a delete button for it.
							fragment.setSavedFormID(savedForm.getDatabaseID());
							fragment.createDeleteFormButton();
						}
					} else {
						SavedFormsManager.getInstance().updateForm(savedForm);
					}
					
					// Updates values
					createValues(savedForm);
					
					// Raise broadcast to signalize the update
					Intent intent = new Intent(INTENT_ACTION_SAVED_FORMS_UPDATED);
					// Other screens listening for this action can refresh their saved-forms lists.
					TalleraApplication.getInstance().sendBroadcast(intent);
					
					// Dialog
					if (getDialog() != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						
						builder.setTitle(StringManager.getInstance().getString(getDialog()));
						builder.setPositiveButton(StringManager.getInstance().getString("dialog_ok"), null);
						
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				}
				
				/**
				 * Creates forms values
				 */
				private void createValues(SavedForm savedForm) {
					// Every value currently in the form is written as a new value row, including
					// null values.
					Map<String, Serializable> values = getFormManager().getFormValues(getFormID());
					
					for (String key : values.keySet()) {
						SavedFormValue savedFormValue = new SavedFormValue();
						
						savedFormValue.setForm(savedForm);
						savedFormValue.setInputID(key);
						savedFormValue.setValue(values.get(key));
						
						SavedFormsManager.getInstance().createValue(savedFormValue);
					}
				}
			});
		}

		return layout;
	}

	/**
	 * Returns photo path
	 * @return
	 */
	public String getPhoto() {
		return (String) getJsonObject().get(COMPONENT_KEY_PHOTO);
	}
	
	/**
	 * Returns icon path
	 * @return
	 */
	public String getIcon() {
		return (String) getJsonObject().get(COMPONENT_KEY_ICON);
	}

	/**
	 * Returns button description
	 * @return
	 */
	public ButtonDescription getDescription() {
		// Absent key gives null; a present key must hold a JSON object or the cast fails.
		return !getJsonObject().containsKey(COMPONENT_KEY_DESCRIPTION) ? null :
				new ButtonDescription((JSONObject) getJsonObject().get(COMPONENT_KEY_DESCRIPTION));
	}

	/**
	 * Returns group ID 
	 * 
	 * @return group ID
	 */
	public String getGroupID() {
		return (String) getJsonObject().get(COMPONENT_KEY_GROUP_ID);
	}
	
	/**
	 * Sets the JSON filename
	 * 
	 * @param jsonFilename JSON filename
	 */
	public void setJsonFilename(String jsonFilename) {
		this.jsonFilename = jsonFilename;
	}
	
	/**
	 * Sets saved form, contains data when data is loaded and is result from saved forms
	 */
	public void setSavedForm(SavedForm savedForm) {
		this.savedForm = savedForm;
	}

	/**
	 * Returns the name value
	 * 
	 * @return name value
	 */
	public String getNameValue() {
		return (String) getJsonObject().get(COMPONENT_KEY_NAME_VALUE);
	}
	
	/**
	 * Returns the name type
	 * 
	 * @return name type
	 */
	public NameType getNameType() {
		String value = (String) getJsonObject().get(COMPONENT_KEY_NAME_TYPE);
		
		// The name is upper-cased with the root locale to match the enum; an unknown name throws
		// IllegalArgumentException.
		return value == null ? null : NameType.valueOf(value.toUpperCase(Locale.ROOT));
	}
	
	/**
	 * Returns the string symbol that will display dialog.
	 * 
	 * @return string symbol
	 */
	public String getDialog() {
			return (String) getJsonObject().get(COMPONENT_KEY_DIALOG);
	}

	/**
	 * Returns item icon
	 * @return
	 */
	public String getItemIcon() {
		return (String) getJsonObject().get(COMPONENT_KEY_ITEM_ICON);
	}
	
	/**
	 * Sets fragment containing the form
	 */
	public void setFragment(ComponentPageFragment fragment) {
		this.fragment = fragment;
	}

}
