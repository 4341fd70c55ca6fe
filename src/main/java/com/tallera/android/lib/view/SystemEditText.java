package com.tallera.android.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.tallera.android.lib.R;
import com.tallera.android.lib.strings.StringManager;

/**
 * 
 * EditText to show strings that are loaded remotely.
 * The hint is looked up by its string id in the StringManager.
 * 
 */
public class SystemEditText extends EditText {

	private String hintID = null;

	/**
	 * Constructor used when the view is inflated from XML.
	 * @param context
	 * @param attrs
	 */
	public SystemEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	/**
	 * Initialize the view.
	 * @param attrs
	 */
	private void init(AttributeSet attrs) {

		// Uses the SystemTextView styleable; index 0 is its first attribute, read here as the
		// hint's string id.
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SystemTextView);
		hintID = typedArray.getString(0);
		if(hintID != null) {
			setHint(StringManager.getInstance().getString(hintID));
		}
		// The TypedArray is recycled after use, as the platform requires.
		typedArray.recycle();
	}
}
