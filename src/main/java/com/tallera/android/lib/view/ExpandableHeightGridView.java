/*
 * Keeps one expanded flag that onMeasure reads on every measure pass. setExpanded only stores it,
 * so a change takes effect at the next measure.
 */
package com.tallera.android.lib.view;

import android.content.Context;
import android.widget.GridView;

/**
 * Grid view that, when expanded, measures all of its rows and takes their whole height, so it
 * shows completely inside the page's ScrollView instead of scrolling on its own.
 */
public class ExpandableHeightGridView extends GridView {

	private boolean expanded = false;

	public ExpandableHeightGridView(Context context) {
		super(context);
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (expanded) {
			// A very large AT_MOST height lets the grid measure every row.
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
