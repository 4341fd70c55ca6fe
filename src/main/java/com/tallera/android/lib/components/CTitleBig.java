/*
 * Renders a large title row whose text is a string ID copied from the JSON "text" key at
 * construction. getView returns null unless the component is visible and its compatibility is at
 * most 1. Otherwise it inflates the ctitle_big layout, selects an under- or overlined background
 * from the nearest visible neighbours, sets the text resolved through StringManager and tags the
 * view with this component.
 */
package com.tallera.android.lib.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallera.android.lib.R;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;

import org.json.simple.JSONObject;

public class CTitleBig extends Component {

	public static final int VERSION = 1;

	private static final String COMPONENT_KEY_TEXT = "text";

	private String textID;

	public CTitleBig(JSONObject jsonObject, Tab tab) {
		super(jsonObject, tab);

		// Read once; a later change to the JSON is not seen, and a missing key leaves the ID null.
		setText((String) jsonObject.get(COMPONENT_KEY_TEXT));
	}

	public String getText() {
		return this.textID;
	}

	public void setText(String text) {
		this.textID = text;
	}

	@Override
	public View getView(final Context context, ViewGroup parent, final ComponentPageFragment fragment) {

		View view = null;

		if (isVisible() && isCompatible()) {
			// Get view of the component using the common code
			view = LayoutInflater.from(Components.getContext()).inflate( R.layout.ctitle_big, parent, false);

			TextView title = (TextView) view.findViewById(android.R.id.text1);

			// Choose right background resource
			if (Sibling.NONE != this.getPreviousSiblingType() && Sibling.HR != this.getPreviousSiblingType()
					&& Sibling.NONE != this.getNextSiblingType() && Sibling.HR != this.getNextSiblingType()) {
				// Reached when both neighbours are visible and not CHr, for example OTHER before
				// and OTHER after.
				view.setBackgroundResource(R.drawable.component_background_middle_underoverline);
			} else if (Sibling.NONE != this.getPreviousSiblingType() && Sibling.HR != this.getPreviousSiblingType()) {
				view.setBackgroundResource(R.drawable.component_background_last_overlined);
			} else if (Sibling.NONE != this.getNextSiblingType() && Sibling.HR != this.getNextSiblingType()) {
				view.setBackgroundResource(R.drawable.component_background_first_underlined);
			} else {
				// Unlike CTitle, a title with no visible non-CHr neighbour on either side gets no
				// background at all, because resource ID 0 clears it.
				view.setBackgroundResource(0);
			}

			// Set text
			title.setText(StringManager.getInstance().getString(getText()));

			view.setTag(this);
		}
		return view;
	}

	@Override
	public String receiveCommand(final Context context, String command) {
		// No receivable commands
		return null;
	}

	@Override
	public boolean isCompatible() {
		return VERSION >= getCompatibility();
	}
}
