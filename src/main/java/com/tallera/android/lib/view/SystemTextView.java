package com.tallera.android.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tallera.android.lib.R;
import com.tallera.android.lib.strings.StringManager;

/**
 * 
 * TextView to show strings that are loaded remotely. 
 * The text is looked up by its string id in the StringManager.
 * 
 */
public class SystemTextView extends TextView {

	private String textID = null;

	/**
	 * Constructor used when the view is inflated from XML.
	 * @param context
	 * @param attrs
	 */
	public SystemTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	/**
	 * Initialize the view.
	 * @param attrs
	 */
	private void init(AttributeSet attrs) {
		// Index 0 is the first attribute in the SystemTextView styleable, read here as the string
		// id.
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SystemTextView);
		textID = typedArray.getString(0);
		if(textID != null) {
			// The text is resolved once at inflation; later changes in StringManager do not update
			// this view.
			setText(StringManager.getInstance().getString(textID));
		}
		typedArray.recycle();
	}

}
