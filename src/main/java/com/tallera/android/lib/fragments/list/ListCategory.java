/*
 * Wraps one list category parsed from JSON and reads each field from the shared jsonObject on
 * every call, with nothing cached. getItems takes one of two paths. When getGenerate finds a
 * generate object, a generator chosen by its type and data supplies the items. Otherwise the items
 * array is turned into ListItem objects and filtered for visibility.
 */
package com.tallera.android.lib.fragments.list;

import com.tallera.android.lib.Device;
import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.Symbol;
import com.tallera.android.lib.VisibilityFilter;
import com.tallera.android.lib.fragments.list.generate.AbstractListItemGenerator;
import com.tallera.android.lib.strings.StringManager;

import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ListCategory {
	private JSONObject jsonObject;

	public static final String ATTRIBUTE_NAME_ITEMS = "items";
	public static final String ATTRIBUTE_NAME_DEVICE = "device";
	public static final String ATTRIBUTE_NAME_PAGE = "page";
	public static final String ATTRIBUTE_NAME_LANGS = "langs";
	public static final String ATTRIBUTE_NAME_TITLE = "title";
	public static final String ATTRIBUTE_NAME_ID = "id";
	public static final String ATTRIBUTE_NAME_GENERATE = "generate";
	public static final String ATTRIBUTE_NAME_SYMBOLS = "symbols";

	public ListCategory(JSONObject data) {
		this.jsonObject = data;
	}

	/**
	 * Returns null when langs is absent rather than an empty list; null entries are skipped and
	 * any non-string entry fails the String cast.
	 */
	@SuppressWarnings("unchecked")
	public List<String> getLangs() {

		List<String> result;

		Object value = this.jsonObject.get(ATTRIBUTE_NAME_LANGS);

		if (value == null) {

			result = null;
		} else {

			result = new LinkedList<String>();

			for (Object next : (JSONArray) value) {

				if (next != null) {

					result.add((String) next);
				}
			}
		}

		return result;
	}

	/**
	 * Same rules as getLangs: an absent key gives null, null entries are skipped and each other
	 * object becomes a Symbol.
	 */
	@SuppressWarnings("unchecked")
	public List<Symbol> getSymbols() {

		List<Symbol> result;

		Object value = this.jsonObject.get(ATTRIBUTE_NAME_SYMBOLS);

		if (value == null) {

			result = null;
		} else {

			result = new LinkedList<Symbol>();

			for (JSONObject next : (Iterable<JSONObject>) (JSONArray) value) {

				if (next != null) {

					result.add(new Symbol(next));
				}
			}
		}

		return result;
	}

	public Device getDevice() {

		Device result = null;

		String device = String.valueOf(this.jsonObject
				.get(ATTRIBUTE_NAME_DEVICE));

		if (device != null) {
			// Any exception from the case conversion or enum lookup is swallowed, so an unmatched
			// value returns null instead of failing.
			try {
				// Upper-cases with the device's configured locale before matching constant names,
				// so a value "abc" is looked up as ABC.
				result = Device.valueOf(device.toUpperCase(TalleraApplication
						.getInstance().getApplicationContext().getResources()
						.getConfiguration().locale));
			} catch (final Exception e) {
			}
		}

		return result;
	}

	public String getPage() {

		return (String) this.jsonObject.get(ATTRIBUTE_NAME_PAGE);
	}

	public String getId() {

		return (String) this.jsonObject.get(ATTRIBUTE_NAME_ID);
	}

	public String getTitle() {

		return (String) this.jsonObject.get(ATTRIBUTE_NAME_TITLE);
	}

	@SuppressWarnings("unchecked")
	public List<ListItem> getItems() {

		final List<ListItem> result;

		final ListCategoryGenerate listCategoryGenerate = getGenerate();

		// A generate object takes precedence; when present, the items array is never read.
		if (listCategoryGenerate == null) {

			Object value = this.jsonObject.get(ATTRIBUTE_NAME_ITEMS);

			if (value == null) {

				// An absent items key gives null, while an array whose entries are all filtered
				// out gives an empty list.
				result = null;
			} else {

				result = new LinkedList<ListItem>();

				for (JSONObject obj : (Iterable<JSONObject>) (JSONArray) value) {

					if (obj != null) {

						final ListItem li = new ListItem(obj);

						// Keeps only items that VisibilityFilter accepts for their own device,
						// langs, page and symbols.
						if (VisibilityFilter.filter(li.getDevice(),
								li.getLangs(), li.getPage(), li.getSymbols())) {

							result.add(li);
						}
					}
				}
			}
		} else {

			final AbstractListItemGenerator generator = AbstractListItemGenerator
					.getGenerator(listCategoryGenerate.getType(),
							listCategoryGenerate.getData());

			result = generator.generateItems();
		}
		return result;
	}

	@Override
	public String toString() {

		// The title serves as a key into StringManager, so the displayed text is the looked-up
		// string.
		return StringManager.getInstance().getString(getTitle());
	}

	public ListCategoryGenerate getGenerate() {

		ListCategoryGenerate result;

		// Checks key presence, so without a generate key getItems falls back to the items array.
		if (!this.jsonObject.containsKey(ATTRIBUTE_NAME_GENERATE)) {

			result = null;
		} else {

			final JSONObject obj = (JSONObject) this.jsonObject
					.get(ATTRIBUTE_NAME_GENERATE);

			result = new ListCategoryGenerate(obj);
		}

		return result;
	}
}
