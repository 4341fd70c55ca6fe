/*
 * Turns a JSON "data" array of title/url pairs into a vertical list of underlined link rows, each
 * opening a web page when tapped. The constructor copies the pairs once. getView then inflates one
 * row per pair, picks each row's rounded background from its index and from the kinds of the
 * neighbouring components, and attaches a click handler that resolves the url only at tap time.
 * When the component is hidden or incompatible, nothing is built and null is returned.
 */
package com.tallera.android.lib.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.R;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CLinks extends Component {
	public static final int VERSION = 1;
	
	private static final String COMPONENT_KEY_DATA = "data";
	private static final String COMPONENT_TITLE = "title";
	private static final String COMPONENT_URL = "url";
	
	/**
	 * Each entry is {title, url} in that order. Either slot is null when its key is absent from
	 * the link object.
	 */
	private ArrayList<String[]> dataObj = new ArrayList<String[]>();
	
	public CLinks(JSONObject jsonObject, Tab tab) {
		super(jsonObject, tab);
		
		// load the list
		JSONArray listDataArray = (JSONArray) jsonObject.get(COMPONENT_KEY_DATA);
		Iterator listDataIterator = listDataArray.iterator();
		
		while(listDataIterator.hasNext()) {
			// Every array element must be a JSON object whose title and url are strings, or these
			// casts throw ClassCastException.
			JSONObject linkObject = (JSONObject) listDataIterator.next();
			String[] linkObj = {(String) linkObject.get(COMPONENT_TITLE), (String) linkObject.get(COMPONENT_URL)};
			
			dataObj.add(linkObj);			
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
			
			// An empty data array still returns the container, just with no rows.
			for (int i=0; i<dataObj.size(); i++) {
				final String[] item = dataObj.get(i);
				
				View itemView = inflater.inflate(R.layout.clist_ccontact_item, view, false);
				TextView itemTitle = (TextView) itemView.findViewById(android.R.id.text1);
				
				// When both neighbours are Sibling.NONE or Sibling.HR, the list gets its own ends.
				// Otherwise any end touching another component gets the middle background.
				// Example: previous NONE, next some other kind, three links: row 0 gets first, and
				// rows 1 and 2 get middle.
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
				
				// The title comes from StringManager with item[0] as the argument, then gets an
				// underline and a fixed color.
				itemTitle.setText(StringManager.getInstance().getString(item[0]));
				itemTitle.setPaintFlags(itemTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				itemTitle.setTextColor(Color.parseColor("#000072"));
				
				itemView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// item[1] goes through StringManager on every tap, not once when the view
						// is built. The result is passed with the captured context to
						// MiscMethods.viewWeb.
						String stringId = item[1];
						String data = StringManager.getInstance().getString(stringId);
						
						MiscMethods.viewWeb(context, data);
					}
				});
				
				view.addView(itemView);
			}
			
			view.setTag(this);
		}
		
		return view;
	}

	@Override
	public boolean isCompatible() {
		// False whenever getCompatibility() is above VERSION, e.g. 2 against 1, and getView then
		// returns null.
		return CLinks.VERSION >= this.getCompatibility();
	}
}
