/*
 * Shows one button out of a list: the entry whose "lat"/"lon" lies nearest the location from
 * CButton.getLocation, or the entry flagged default when that gives nothing. The constructor
 * parses the "buttons" array into ButtonNearestItem entries and remembers the default; getView
 * re-sorts the shared list by distance on each call and returns the first item that yields a view.
 * Each item reports the group's own position in its tab.
 */
package com.tallera.android.lib.components;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import com.tallera.android.lib.components.button.CButton;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CButtonNearest extends Component {

	private static final String COMPONENT_KEY_BUTTONS = "buttons";

	public static final int VERSION = 1;

	/**
	 * Sorted in place by getView, so its order follows the latest known location rather than the
	 * JSON order.
	 */
	private List<ButtonNearestItem> buttons = new ArrayList<CButtonNearest.ButtonNearestItem>();
	private ButtonNearestItem defaultButton = null;

	public CButtonNearest(JSONObject jsBtnNearest, Tab iTab) {
		super(jsBtnNearest, iTab);

		JSONArray jsButtonsNearest = (JSONArray) jsBtnNearest.get(COMPONENT_KEY_BUTTONS);
		if (jsButtonsNearest != null) {
			for (int i = 0; i < jsButtonsNearest.size(); i++) {
				JSONObject js = (JSONObject) jsButtonsNearest.get(i);

				ButtonNearestItem btn = new ButtonNearestItem(js, iTab);
				buttons.add(btn);

				// If several entries are flagged default, the last one parsed is kept.
				if (btn.isDefault()) {
					defaultButton = btn;
				}
			}
		}
	}

	@Override
	public boolean isCompatible() {
		return CButtonNearest.VERSION >= getCompatibility();
	}

	@Override
	public View getView(final Context context, ViewGroup parent, ComponentPageFragment pageFragment) {
		View view = null;
		if (isVisible() && isCompatible()) {
			// When no location is known the sort is skipped and only the default button can be
			// shown.
			final Location targetLocation = CButton.getLocation(context);
			if (targetLocation != null) {
				Collections.sort(buttons, new Comparator<CButtonNearest.ButtonNearestItem>() {
					@Override
					public int compare(ButtonNearestItem lhs, ButtonNearestItem rhs) {
						// Copying the reference location and overriding its coordinates gives a
						// Location per item; compare returns the sign of the distance difference,
						// so an item 300 m away sorts ahead of one 1200 m away.
						Location lhsLocation = new Location(targetLocation);
						lhsLocation.setLatitude(lhs.getLat());
						lhsLocation.setLongitude(lhs.getLon());
						Location rhsLocation = new Location(targetLocation);
						rhsLocation.setLatitude(rhs.getLat());
						rhsLocation.setLongitude(rhs.getLon());
						float distance = lhsLocation.distanceTo(targetLocation) - rhsLocation.distanceTo(targetLocation);
						if (distance < 0) {
							return -1;
						} else if (distance > 0) {
							return 1;
						} else {
							return 0;
						}
					}
				});
				// The nearest item whose getView returns a view wins; items returning null are
				// passed over for the next nearest.
				for (ButtonNearestItem button : buttons) {
					view = button.getView(context, parent, pageFragment);
					if (view != null) {
						break;
					}
				}
			}
			// Fall back to the default button when no nearest button produced a view
			if (view == null && defaultButton != null) {
				view = defaultButton.getView(context, parent, pageFragment);
			}
		}

		return view;
	}

	@Override
	public String receiveCommand(Context context, String command) {
		return null;
	}

	private class ButtonNearestItem extends CButton {

		private static final String COMPONENT_KEY_LAT = "lat";
		private static final String COMPONENT_KEY_LON = "lon";
		private static final String COMPONENT_KEY_DEFAULT = "default";

		private double lat;
		private double lon;
		private boolean isDefault = false;

		public ButtonNearestItem(JSONObject jsonDef, Tab iTab) {
			super(jsonDef, iTab);

			// Both coordinates are required JSON decimals; a missing key fails when the null is
			// unboxed.
			lat = (Double) jsonDef.get(COMPONENT_KEY_LAT);
			lon = (Double) jsonDef.get(COMPONENT_KEY_LON);
			// "default" is optional and stays false when absent.
			Boolean isDefault = (Boolean) jsonDef.get(COMPONENT_KEY_DEFAULT);
			if (isDefault != null) {
				this.isDefault = isDefault;
			}
		}

		public double getLat() {
			return lat;
		}

		public double getLon() {
			return lon;
		}

		public boolean isDefault() {
			return this.isDefault;
		}

		@Override
		protected Integer getPositionWithinTab() {
			Integer position = 0;
			Integer returnValue = null;
			for (Component component : getTab().getComponents()) {
				if (component.equals(CButtonNearest.this)) {
					returnValue = position;
					break;
				}
				position++;
			}
			return returnValue;
		}
	}
}
