/*
 * Builds ListItem lists from a data string, with a static factory choosing the subclass from a
 * ListCategoryGenerate.GenerateType.
 */
package com.tallera.android.lib.fragments.list.generate;

import com.tallera.android.lib.fragments.list.ListCategoryGenerate;
import com.tallera.android.lib.fragments.list.ListItem;

import java.util.List;

public abstract class AbstractListItemGenerator {

	/**
	 * Only SAVED_FORMS has a case, so any other type returns null.
	 */
	public static AbstractListItemGenerator getGenerator(
			ListCategoryGenerate.GenerateType type, String data) {
		AbstractListItemGenerator g = null;
		switch (type) {
		case SAVED_FORMS:
			g = new SavedFormsListItemsGenerator(data);
			break;
		}
		return g;
	}

	/**
	 * SavedFormsListItemsGenerator passes this string to SavedFormsManager as the key for its
	 * lookup.
	 */
	private String data;

	public AbstractListItemGenerator(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}

	public abstract List<ListItem> generateItems();

}
