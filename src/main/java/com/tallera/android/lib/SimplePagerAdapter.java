/*
 * Backs a pager with a caller-held list of views. The pager reads the count, attaches the view at
 * a position on instantiate and detaches it on destroy.
 */
package com.tallera.android.lib;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class SimplePagerAdapter extends PagerAdapter {

	private ArrayList<View> views;

	public SimplePagerAdapter(int count) {
		if (count < 0) {
			count = 0;
		}
		// Null slots make getCount equal count before views are set; instantiateItem returns null
		// for an unset slot without adding it.
		views = new ArrayList<View>(count);
		for (int i = 0; i < count; i++) {
			views.add(null);
		}
	}

	public SimplePagerAdapter() {
		views = new ArrayList<View>();
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged, so list
		// edits show up.
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return (view == object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = views.get(position);
		if (v != null && container != null) {
			container.addView(v);
		}
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	public ArrayList<View> getViews() {
		return views;
	}

	public void add(View v) {
		views.add(v);
	}

	public void remove(int index) {
		views.remove(index);
	}

}
