/*
 * Renders a title row from a component's JSON. The constructor copies the "text" string ID and the
 * optional "color" into fields, and getView reads only those fields afterwards. getView returns
 * null unless the component passes the visibility filters and its compatibility is at most 1.
 * Otherwise it inflates the ctitle layout, picks a background from the nearest visible neighbours,
 * resolves the text through StringManager and tags the view with this component.
 */
package com.tallera.android.lib.components;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallera.android.lib.R;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;

import org.json.simple.JSONObject;

public class CTitle extends Component {

	public static final int VERSION = 1;

	private static final String COMPONENT_KEY_TEXT = "text";
	private static final String COMPONENT_KEY_COLOR = "color";

	private String textID;
	private String color;

	public CTitle(JSONObject jsonObject, Tab tab) {
		super(jsonObject, tab);

		// Values are read once here, so later edits to the JSON object never reach the view; only
		// the setters change them. A missing key leaves the field null.
		setText((String) jsonObject.get(COMPONENT_KEY_TEXT));
		setColor((String) jsonObject.get(COMPONENT_KEY_COLOR));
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
			view = LayoutInflater.from(Components.getContext()).inflate( R.layout.ctitle, parent, false);

			TextView title = (TextView) view.findViewById(android.R.id.text1);

			// Choose right background resource
			if (Sibling.NONE != this.getPreviousSiblingType() && Sibling.HR != this.getPreviousSiblingType()
					&& Sibling.NONE != this.getNextSiblingType() && Sibling.HR != this.getNextSiblingType()) {
				// Neighbours count only when they are visible and not a CHr. Content on both sides
				// gives this middle drawable. Previous OTHER with next HR falls to the
				// last_overlined branch, and no such neighbour on either side gives the single
				// background.
				view.setBackgroundResource(R.drawable.component_background_middle_underoverline);
			} else if (Sibling.NONE != this.getPreviousSiblingType() && Sibling.HR != this.getPreviousSiblingType()) {
				view.setBackgroundResource(R.drawable.component_background_last_overlined);
			} else if (Sibling.NONE != this.getNextSiblingType() && Sibling.HR != this.getNextSiblingType()) {
				view.setBackgroundResource(R.drawable.component_background_first_underlined);
			} else {
				view.setBackgroundResource(R.drawable.component_background_single);
			}

			// Set text
			title.setText(StringManager.getInstance().getString(getText()));

			// Set color if we have one
			if (getColor() != null) {
				// Color.parseColor throws IllegalArgumentException for a string it cannot parse,
				// so the stored color must be a valid color string such as "#FF0000".
				title.setTextColor(Color.parseColor(getColor()));
			}

			// The tag links the inflated view back to this component.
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
		// A JSON compatibility of 1, or none at all (which defaults to 1), passes; a value of 2
		// fails, and getView then returns null.
		return VERSION >= getCompatibility();
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
