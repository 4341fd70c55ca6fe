/*
 * Measures a RelativeLayout normally, clamps the measured height, and measures once more with that
 * height forced exactly whenever clamping changed it.
 */
package com.ixmevik.miscandroid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Relative layout whose measured height is kept between a minimum and a maximum.
 */
public class MinMaxHeightRelativeLayout extends RelativeLayout {

	/**
	 * A negative value means no upper limit.
	 */
	private int maxHeight = -1;
	/**
	 * Zero, the default, never raises a height, since measured heights are not negative.
	 */
	private int minHeight = 0;

	public MinMaxHeightRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	public void setMinHeight(int minHeight) {
		this.minHeight = minHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Example: min 100, max 50 and a measured 80 give 50 after the cap, then 100 after the
		// floor.
		int h = getMeasuredHeight();
		// The cap is applied first, so a minimum above the maximum wins, as in
		// HeightWrappingViewPager.
		if (maxHeight >= 0 && h > maxHeight) {
			h = maxHeight;
		}
		if (h < minHeight) {
			h = minHeight;
		}
		if (h != getMeasuredHeight()) {
			// The children are measured again at the final exact height.
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
	}
}
