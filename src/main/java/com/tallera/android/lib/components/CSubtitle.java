/*
 * Shows one resolved text string as a subtitle row with an optional color. The constructor reads
 * the text ID and color from the component JSON. getView inflates the subtitle layout and picks an
 * underlined or overlined background from the neighbouring siblings. It returns null when the
 * component is hidden or needs a newer VERSION.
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

public class CSubtitle extends Component{

	public static final int VERSION = 1;
	
	private static final String COMPONENT_KEY_TEXT = "text";
	private static final String COMPONENT_KEY_COLOR = "color";

	private String text;
	private String color;

	public CSubtitle(JSONObject jsonObject, Tab tab) {
		super(jsonObject,tab);
		setText((String) jsonObject.get(COMPONENT_KEY_TEXT));
		setColor((String) jsonObject.get(COMPONENT_KEY_COLOR));
	}

	public String getText() {
		return text;
	}

	public void setText(String id) {
		this.text = id;
	}

	@Override
	public String receiveCommand(Context context, String command) {
		return null;
	}

	@Override
	public View getView(Context context, ViewGroup parent, ComponentPageFragment fragment) {
		View result = null;
		if(isVisible() && isCompatible()){
			result = LayoutInflater.from(Components.getContext()).inflate(R.layout.csubtitle, parent, false);
			TextView textView = (TextView) result.findViewById(android.R.id.text1);
			
			// Uses the underline/overline variants: the first view in a block is underlined, the
			// last is overlined and a middle one gets both. NONE and HR neighbours count as
			// breaks.
			if ((Sibling.NONE != getPreviousSiblingType() && Sibling.HR != getPreviousSiblingType()) || (Sibling.NONE != getNextSiblingType() && Sibling.HR != getNextSiblingType())) 
			{
				if(Sibling.NONE == getPreviousSiblingType() || Sibling.HR == getPreviousSiblingType())
				{
					if(Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType())
					{
						result.setBackgroundResource(R.drawable.component_background_single);
					}
					else
					{
						result.setBackgroundResource(R.drawable.component_background_first_underlined);
					}
				}
				else if(Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType())
				{
					result.setBackgroundResource(R.drawable.component_background_last_overlined);
				}
				else
				{
					result.setBackgroundResource(R.drawable.component_background_middle_underoverline);
				}
			}
			else
			{
				result.setBackgroundResource(R.drawable.component_background_single);
			}
			
			textView.setText(StringManager.getInstance().getString(text));
			// The color must be a form Color.parseColor accepts, such as "#RRGGBB" or a color
			// name, and anything else throws. Without a color the layout's text color stays.
			if (getColor() != null)
			{
				textView.setTextColor(Color.parseColor(getColor()));
			}
			result.setTag(this);
		}
		return result;
	}

	@Override
	public boolean isCompatible() {
		// Example: a compatibility of 0 or 1 renders, while 2 yields null.
		if(getCompatibility() <= VERSION){
			return true;
		}else{
			return false;
		}
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
