/*
 * Pager adapter over a plain list of views, where each page object is its own view.
 */
package com.ixmevik.miscandroid.pager.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SimplePagerAdapter extends PagerAdapter {

	private List<View> views;

	public SimplePagerAdapter(Context context) {
		views = new ArrayList<View>();
	}

	@Override
	public int getCount() {
		return views.size();
	}
	
	@Override
	public int getItemPosition(Object object) {
		int index = views.indexOf(object);

		if (index == -1)
			return POSITION_NONE;
		else
			return index;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		// With a null container the view is returned without being attached, which is how
		// HeightWrappingViewPager measures pages.
		if(view != null && container != null) {
			container.addView(view);
		}

		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	public void add(View view) {
		// add and remove do not notify, so callers call notifyDataSetChanged afterwards, as
		// ViewPager expects whenever the count changes.
		views.add(view);
	}

	public void remove(int position) {
		views.remove(position);
	}

	public List<View> getViews() {
		// Returns the live list, so edits made through it act on the adapter.
		return views;
	}
}
