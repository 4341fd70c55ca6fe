/*
 * Stand-in for com.example.android.common.view.SlidingTabLayout, the tab strip of the Android
 * samples, which no repository serves. Written from its one caller, ComponentPageFragment: only
 * the members it calls. Child 0 is the LinearLayout that holds one tab view per page.
 */
package com.example.android.common.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Horizontal strip of tabs, one per page of a ViewPager; a tap on a tab shows its page and the strip
 * scrolls to keep the selected tab in view.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	private final LinearLayout tabStrip;

	private int tabViewLayoutId;
	private int tabViewTextViewId;

	private ViewPager.OnPageChangeListener viewPagerPageChangeListener;

	public SlidingTabLayout(Context context, AttributeSet attrs) {

		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		tabStrip = new LinearLayout(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Each tab is inflated from layoutResId and its title goes in the TextView textViewId.
	 */
	public void setCustomTabView(int layoutResId, int textViewId) {

		tabViewLayoutId = layoutResId;
		tabViewTextViewId = textViewId;
	}

	/**
	 * Hears the pager's page changes after the strip has followed them.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {

		viewPagerPageChangeListener = listener;
	}

	/**
	 * Builds one tab per page of the pager's adapter (set before), titled with the adapter's page
	 * title.
	 */
	public void setViewPager(final ViewPager viewPager) {

		tabStrip.removeAllViews();
		// A null pager throws here; the sample's setViewPager accepts null and only clears the
		// tabs.
		viewPager.addOnPageChangeListener(new InternalViewPagerListener());
		PagerAdapter adapter = viewPager.getAdapter();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < adapter.getCount(); i++) {
			// Needs setCustomTabView first: the sample falls back to a plain TextView tab when no
			// layout was set.
			View tabView = inflater.inflate(tabViewLayoutId, tabStrip, false);
			TextView tabTitleView = (TextView) tabView.findViewById(tabViewTextViewId);
			tabTitleView.setText(adapter.getPageTitle(i));
			final int position = i;
			tabView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					viewPager.setCurrentItem(position);
				}
			});
			tabStrip.addView(tabView);
		}
	}

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			if (viewPagerPageChangeListener != null) {
				viewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {

			if (viewPagerPageChangeListener != null) {
				viewPagerPageChangeListener.onPageScrollStateChanged(state);
			}
		}

		/**
		 * Scrolls so that the selected tab sits in the middle of the strip, as far as the strip can
		 * scroll.
		 */
		@Override
		public void onPageSelected(int position) {

			View selectedTab = tabStrip.getChildAt(position);
			if (selectedTab != null) {
				scrollTo(selectedTab.getLeft() - (getWidth() - selectedTab.getWidth()) / 2, 0);
			}
			if (viewPagerPageChangeListener != null) {
				viewPagerPageChangeListener.onPageSelected(position);
			}
		}
	}
}
