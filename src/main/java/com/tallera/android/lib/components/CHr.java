/*
 * Component whose view is R.layout.chr, inflated against the parent but not attached to it. It
 * returns no view when it is hidden or when its required compatibility is above VERSION, and it
 * answers no commands.
 */
package com.tallera.android.lib.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallera.android.lib.R;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;

import org.json.simple.JSONObject;

public class CHr extends Component {
	
	/* Component constants. */
	public static final int VERSION = 1;
	
	
	
	/* Constructors. */
	public CHr(@SuppressWarnings("unchecked") JSONObject componentJsonObject, Tab parentTab) {
		super(componentJsonObject, parentTab);
	}
	
	
	
	
	
	/* Public methods. **/
	
	@Override
	public View getView(final Context context, final ViewGroup root, @SuppressWarnings("unused") final ComponentPageFragment fragment) {
		/* If is not visible, return null. */
		if (!isVisible()) {
			return null;
		}
		
		/* If is not compatible, return null. */
		if (!isCompatible()) {
			return null;
		}
				
		/* Return the line. */
		return LayoutInflater.from(context).inflate(R.layout.chr, root, false);
	}

	@Override
	public String receiveCommand(Context context, String command) {
		// Every command gets a null reply.
		return null;
	}

	@Override
	public boolean isCompatible() {
		// With VERSION 1, a component that requires compatibility 2 gets false here, so getView
		// returns null and nothing is drawn.
		return VERSION >= getCompatibility() ? true : false;
	}

}
