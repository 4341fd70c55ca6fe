/*
 * Wraps the generate object of a list category and reads the generator's type and its data string
 * from the generate_type and generate_data keys.
 */
package com.tallera.android.lib.fragments.list;

import com.tallera.android.lib.TalleraApplication;

import org.json.simple.JSONObject;

public class ListCategoryGenerate {
	private static final String KEY_GENERATE_DATA = "generate_data";
	private static final String KEY_GENERATE_TYPE = "generate_type";

	public static enum GenerateType {
		SAVED_FORMS;
	}

	private JSONObject jsonObject;

	public ListCategoryGenerate(JSONObject data) {
		this.jsonObject = data;
	}

	public String getData() {
		return (String) this.jsonObject.get(KEY_GENERATE_DATA);
	}

	public GenerateType getType() {

		GenerateType result;

		final String generateType = (String) this.jsonObject
				.get(KEY_GENERATE_TYPE);

		if (generateType == null) {
			result = null;
		} else {
			// Unlike ListCategory.getDevice, an unknown type name is not caught here, so
			// Enum.valueOf throws IllegalArgumentException to the caller.
			result = GenerateType.valueOf(generateType
					.toUpperCase(TalleraApplication.getInstance()
							.getResources().getConfiguration().locale));
		}

		return result;
	}
}
