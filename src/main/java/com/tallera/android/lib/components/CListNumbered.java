/*
 * Renders a JSON "data" array of strings as a numbered list, each row showing its 1-based position
 * and then the entry's text. The constructor copies the strings once. getView inflates a numbered
 * row per string, lets the text wrap in full, and picks each row's rounded background from the
 * index and the kinds of the neighbouring components. When the component is hidden or
 * incompatible, nothing is built and null is returned.
 */
package com.tallera.android.lib.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallera.android.lib.R;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CListNumbered extends Component {
	public static final int VERSION = 1;
	
	private static final String COMPONENT_KEY_DATA = "data";
	
	/**
	 * Raw strings in JSON array order; their order also fixes the numbers shown.
	 */
	private ArrayList<String> dataObj = new ArrayList<String>();
	
	public CListNumbered(JSONObject jsonObject, Tab tab) {
		super(jsonObject, tab);
		
		// load the list
		JSONArray listDataArray = (JSONArray) jsonObject.get(COMPONENT_KEY_DATA);
		Iterator listDataIterator = listDataArray.iterator();
		
		while(listDataIterator.hasNext()) {
			dataObj.add((String) listDataIterator.next());
		}
	}

	@Override
	public String receiveCommand(Context context, String command) {
		// No commands are handled; the result is always null.
		return null;
	}

	@Override
	public View getView(final Context context, ViewGroup parentComponentList, ComponentPageFragment fragment) {
		LinearLayout view = null;
		
		if (this.isVisible() && this.isCompatible()) {
			// create the view (a simple LinearLayout)
			view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.clist, parentComponentList, false);
			
			// add the items to the view
			LayoutInflater inflater = LayoutInflater.from(Components.getContext());
			
			Sibling prevSiblingType = this.getPreviousSiblingType();
			Sibling nextSiblingType = this.getNextSiblingType();
			
			for (int i=0; i<dataObj.size(); i++) {
				final String item = dataObj.get(i);
				
				View itemView = inflater.inflate(R.layout.clist_numbered_item, view, false);
				
				TextView numberView = (TextView) itemView.findViewById(R.id.numberView);
				// Numbers follow list order and start at 1 in every list: index 0 shows "1." and
				// index 9 shows "10.".
				numberView.setText((i+1) + ".");
				
				TextView itemTitle = (TextView) itemView.findViewById(android.R.id.text1);
				// Removing the line limit and ellipsizing lets a long entry wrap beside its number
				// instead of being cut off.
				itemTitle.setMaxLines(Integer.MAX_VALUE);
				itemTitle.setEllipsize(null);
				
				// Same background rules as the unnumbered list. With both neighbours NONE or HR,
				// two entries get first then last. With a different component after the list, the
				// last row gets middle.
				boolean isFirst = (i==0);
				boolean isLast = (i==dataObj.size()-1);
				
				// set the component drawable
				if ((prevSiblingType == Sibling.NONE || prevSiblingType == Sibling.HR) &&
						(nextSiblingType == Sibling.NONE || nextSiblingType == Sibling.HR)) {
					// single
					if (isFirst && isLast) {
						itemView.setBackgroundResource(R.drawable.component_background_single_selector);
					}
					// first
					else if (isFirst) {
						itemView.setBackgroundResource(R.drawable.component_background_first_selector);
					}
					// last
					else if (isLast) {
						itemView.setBackgroundResource(R.drawable.component_background_last_selector);
					}
					// two rows at minimum
					else {
						itemView.setBackgroundResource(R.drawable.component_background_middle_selector);
					}
				} else {
					// in the middle of anything
					if (prevSiblingType == Sibling.NONE || prevSiblingType == Sibling.HR) {
						if (isFirst) {
							itemView.setBackgroundResource(R.drawable.component_background_first_selector);
						} else {
							itemView.setBackgroundResource(R.drawable.component_background_middle_selector);
						}
					} else {
						if (nextSiblingType == Sibling.NONE || nextSiblingType == Sibling.HR) {
							if (isLast) {
								itemView.setBackgroundResource(R.drawable.component_background_last_selector);
							} else {
								itemView.setBackgroundResource(R.drawable.component_background_middle_selector);
							}
						} else {
							itemView.setBackgroundResource(R.drawable.component_background_middle_selector);
						}
					}
				}
				
				// The text is what StringManager.getString returns for the stored entry when
				// getView runs.
				itemTitle.setText(StringManager.getInstance().getString(item));
				
				view.addView(itemView);
			}
			
			view.setTag(this);
		}
		
		return view;
	}

	@Override
	public boolean isCompatible() {
		// False whenever getCompatibility() exceeds VERSION, e.g. 2 against 1, so getView returns
		// null.
		return CListNumbered.VERSION >= this.getCompatibility();
	}
}
