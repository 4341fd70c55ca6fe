package com.tallera.android.lib.components;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.components.button.ButtonTarget;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;

import java.util.Locale;

import org.json.simple.JSONObject;

/**
 * A component that just shows text acting as a button.
 * 
 */
public class CText extends Component {

	public static final int VERSION = 1;
	private static final String COMPONENT_KEY_ALIGN = "align";
	private static final String COMPONENT_KEY_TEXT = "text";
	private static final String COMPONENT_KEY_COLOR = "color";
	private static final String COMPONENT_KEY_HAS_BACKGROUND = "has_background";
	private static final String COMPONENT_KEY_TARGET = "target";
	private static final String COMPONENT_KEY_TARGET_ID = "target_id";
	private static final String COMPONENT_KEY_TARGET_DATA = "target_data";

	/**
	 * Align possibilities for text.
	 */
	private enum TextAlign {
		CENTER, LEFT, RIGHT
	}

	/**
	 * Both arguments go to the base constructor, which rejects a null JSON object or a null tab.
	 */
	public CText(JSONObject jsonObject, Tab tab) {
		super(jsonObject, tab);
	}

	/**
	 * Returns the string key stored under "text". It is resolved through StringManager when the
	 * view is built.
	 */
	public String getText() {
		return (String) getJsonObject().get(COMPONENT_KEY_TEXT);
	}

	@Override
	public View getView(final Context context, ViewGroup parent, final ComponentPageFragment pageFragment) {
	
		View view = null;
	
		// Returns null when filters hide the component or its compatibility is above VERSION, so
		// callers must handle a missing view.
		if (isVisible() && isCompatible()) {
			// Get view of the component using the common code
			view = LayoutInflater.from(Components.getContext()).inflate(R.layout.ctext, parent, false);
		
			TextView textView = (TextView) view.findViewById(android.R.id.text1);
		
			// Align text according to align property 
			switch(getAlign()) {
				case CENTER:
					textView.setGravity(Gravity.CENTER);
					break;
				case LEFT:
					textView.setGravity(Gravity.LEFT);
					break;
				case RIGHT:
					textView.setGravity(Gravity.RIGHT);
			};
			
			// Choose right background resource 
			if(!hasBackground()) {
				// Resource 0 clears the background entirely, whatever the neighbours are.
				view.setBackgroundResource(0);
			} else if( Sibling.NONE != this.getPreviousSiblingType() && Sibling.HR != this.getPreviousSiblingType() && 
				Sibling.NONE != this.getNextSiblingType() && Sibling.HR != this.getNextSiblingType()) { // Way too long condition, but it's right...
				view.setBackgroundResource(R.drawable.component_background_middle);
			} else if(Sibling.NONE != this.getPreviousSiblingType() && Sibling.HR != this.getPreviousSiblingType()) {
				view.setBackgroundResource(R.drawable.component_background_last);
			} else if(Sibling.NONE != this.getNextSiblingType() && Sibling.HR != this.getNextSiblingType()) {
				view.setBackgroundResource(R.drawable.component_background_first);
			} else {
				view.setBackgroundResource(R.drawable.component_background_single);
			}
			
			// Set text
			textView.setText(StringManager.getInstance().getString(getText()));
			
			// Set color if we have one
			if(getColor() != null) {
				// Color.parseColor throws on a string it cannot parse, so a bad "color" value
				// breaks view creation.
				textView.setTextColor(Color.parseColor(getColor()));
			}
			
			// Attach a click listener to the view
			final ButtonTarget target = getTarget();
			if(target!=null) {
				view.setOnClickListener(new View.OnClickListener(){
	
					@Override
					public void onClick(View src) {
						// The listener's switch handles only COMPONENT and PAGE. Any other
						// ButtonTarget does nothing on click.
						switch(target) {
						
							case COMPONENT:
								// Every component in the tab whose id matches, ignoring case,
								// receives the command, not just the first. A missing "target_id"
								// throws NullPointerException on click.
								for(Component component: getTab().getComponents()) {
									if(CText.this.getTargetId().equalsIgnoreCase(component.getId())) {
										component.receiveCommand(context, CText.this.getTargetData());
									}
								}
								break;
							
							case PAGE: {
								// The cast assumes the context passed to getView is a
								// MainActivity.
								MainActivity activity = (MainActivity) context;
								activity.showPage(CText.this.getTargetId(), CText.this.getTargetData(), pageFragment);	
							}
							break;
						}
					}			
				});
			}
			// The tag lets code that holds only the view get back to its component.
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
		// A component declares the minimum runtime version it needs. For example, compatibility 2
		// against VERSION 1 hides the component.
		return VERSION>=getCompatibility();
	}

	public String getColor() {
		return (String) getJsonObject().get(
			COMPONENT_KEY_COLOR);
	}
	
	public ButtonTarget getTarget() {
		String result = (String)getJsonObject().get(COMPONENT_KEY_TARGET);
		// The target name is upper-cased with the root locale, then passed to
		// ButtonTarget.valueOf. An unknown name throws IllegalArgumentException.
		return (result==null?null:ButtonTarget.valueOf(result.toUpperCase(Locale.ROOT))); 
}

	public String getTargetId() {
		return (String)getJsonObject().get(COMPONENT_KEY_TARGET_ID);
	}
	
	public String getTargetData() {
		return (String)getJsonObject().get(COMPONENT_KEY_TARGET_DATA);
	}
	
	/**
	 * Return the text alignment option the user selected for this
	 * component.
	 * </br>
	 * Defaults to {@link TextAlign#LEFT} if no value is found
	 * in JSON object.
	 * 
	 * @return Alignment for text in this component.
	 */
	public TextAlign getAlign() {
		TextAlign align = TextAlign.LEFT;
		String jsonAlign = (String) getJsonObject().get(COMPONENT_KEY_ALIGN);
		if(jsonAlign!=null) {
			// As in getTarget, this upper-cases with the root locale.
			align = TextAlign.valueOf(jsonAlign.toUpperCase(Locale.ROOT));	
		}
		
		return align;
	}
	
	/**
	 * Returns whether this component has a background or not.
	 * <br/>
	 * Defaults to true if not specified.
	 * 
	 * @return True if a background must be shown, false otherwise.
	 */
	public boolean hasBackground() {
		Boolean hasBackground = (Boolean)getJsonObject().get(COMPONENT_KEY_HAS_BACKGROUND);
		// A missing "has_background" key means a background is shown.
		return (hasBackground!=null?hasBackground:true);
	}
}
