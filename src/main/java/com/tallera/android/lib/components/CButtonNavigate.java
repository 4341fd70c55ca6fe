/*
 * Shows a single CButton whose tap starts navigation to fixed coordinates instead of following a
 * component or page target. getView takes the parent's view and puts its own listener on the
 * overlay, passing "target_lat" and "target_lon" to CContact.startNavigation; the target getters
 * return null since neither of those targets applies.
 */
package com.tallera.android.lib.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tallera.android.lib.R;
import com.tallera.android.lib.components.button.ButtonTarget;
import com.tallera.android.lib.components.button.CButton;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;

import org.json.simple.JSONObject;

public class CButtonNavigate extends CButton {

	private static final String COMPONENT_KEY_TARGET_LAT = "target_lat";
	private static final String COMPONENT_KEY_TARGET_LON = "target_lon";

	public CButtonNavigate(JSONObject jsBtnDef, Tab iTab) {
		super(jsBtnDef, iTab);
	}

	@Override
	public View getView(final Context context, ViewGroup parent, ComponentPageFragment pageFragment) {
		View view = super.getView(context, parent, pageFragment);

		// The parent may return no view, so the listener is attached only when one exists.
		if (view != null) {
			view.findViewById(R.id.overlayLayout).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Coordinates are narrowed from double to float for the call.
					CContact.startNavigation((float) getTargetLat(), (float) getTargetLon(), context);
				}
			});
		}

		return view;
	}

	public double getTargetLat() {
		// Both keys must hold JSON numbers with a decimal part, which json-simple parses as
		// Double; a missing key fails when the null is unboxed.
		return (Double) getJsonObject().get(COMPONENT_KEY_TARGET_LAT);
	}

	public double getTargetLon() {
		return (Double) getJsonObject().get(COMPONENT_KEY_TARGET_LON);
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
