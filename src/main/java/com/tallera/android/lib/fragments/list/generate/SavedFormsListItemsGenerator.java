/*
 * Turns the saved forms that SavedFormsManager returns for the data string into list rows. Each
 * row targets the form's JSON file and carries a FORMS_GROUP_ID command. Its grey description
 * shows the creation date and time, and its title and icon come from the form. The result is a
 * fresh list, empty when there are no forms.
 */
package com.tallera.android.lib.fragments.list.generate;

import com.tallera.android.lib.forms.SavedForm;
import com.tallera.android.lib.forms.SavedFormsManager;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.fragments.list.ListItem;
import com.tallera.android.lib.fragments.list.ListItemDescription;
import com.tallera.android.lib.fragments.list.ListItemDescriptionType;
import com.tallera.android.lib.strings.StringCommons;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.simple.JSONObject;

public class SavedFormsListItemsGenerator extends AbstractListItemGenerator {

	public SavedFormsListItemsGenerator(String data) {
		super(data);
	}

	@Override
	public List<ListItem> generateItems() {
		List<ListItem> list = new ArrayList<ListItem>();
		List<SavedForm> forms = SavedFormsManager.getInstance().getSavedForms(
				getData());
		// A null result from the manager is treated like no forms, giving an empty list rather
		// than null.
		if (forms != null) {
			for (SavedForm form : forms) {
				String jsonFilename = form.getJsonFilename();
				ListItem item = new ListItem(new JSONObject());
				item.setTarget(jsonFilename);
				// The data has the form FORMS_GROUP_ID=<database id>, so a form with ID 7 yields
				// the constant's text followed by "=7".
				item.setData(ComponentPageFragment.Commands.FORMS_GROUP_ID
						+ "=" + form.getDatabaseID());
				// Calendar is used only to feed StringCommons.formatDate and formatTime; a null
				// creation date would make setTime throw.
				Calendar c = Calendar.getInstance();
				c.setTime(form.getCreated());
				ListItemDescription desc = new ListItemDescription(
						new JSONObject());
				desc.setType(ListItemDescriptionType.DATA);
				desc.setData(StringCommons.formatDate(c) + ", "
						+ StringCommons.formatTime(c));
				desc.setColor("#808080");
				item.setDescription(desc);
				item.setTitle(form.getTitle(), false);
				item.setIcon(form.getIcon());
				item.setPhoto(null);
				list.add(item);
			}
		}
		return list;
	}

}
