/*
 * Builds its view through CButton and changes only the overlay's click behaviour. The JSON
 * definition and the tab go to the parent untouched, and the URL is read from the definition each
 * time the button is clicked.
 */
package com.tallera.android.lib.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.R;
import com.tallera.android.lib.components.button.ButtonTarget;
import com.tallera.android.lib.components.button.CButton;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;

import org.json.simple.JSONObject;

/**
 * A button that opens the web address of its "url" string id. Its target accessors return null
 * because the overlay click handler takes over.
 */
public class CButtonWeb extends CButton {

	private static final String COMPONENT_KEY_URL = "url";

	public CButtonWeb(JSONObject jsBtnDef, Tab iTab) {
		super(jsBtnDef, iTab);
	}

	@Override
	public View getView(final Context context, ViewGroup parent, ComponentPageFragment pageFragment) {
		View view = super.getView(context, parent, pageFragment);

		// With no view from the parent there is nothing to wire, and null is returned as is.
		if (view != null) {
			// Replaces whatever click listener the parent button set on the overlay.
			view.findViewById(R.id.overlayLayout).setOnClickListener(new View.OnClickListener() {

				// The url value is a string id, and StringManager turns it into the address handed
				// to MiscMethods.viewWeb.
				@Override
				public void onClick(View v) {
					// The URL id is resolved at click time, as CLinks does.
					MiscMethods.viewWeb(context, StringManager.getInstance().getString((String) getJsonObject().get(COMPONENT_KEY_URL)));
				}
			});
		}

		return view;
	}

	@Override
	public ButtonTarget getTarget() {
		return null;
	}

	@Override
	public String getTargetData() {
		return null;
	}

	@Override
	public String getTargetId() {
		return null;
	}

}
