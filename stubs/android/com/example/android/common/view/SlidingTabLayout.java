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
 * scrolls to keep the current tab in view.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	private final LinearLayout tabStrip;

	private int tabViewLayoutId;
	private int tabViewTextViewId;

	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener viewPagerPageChangeListener;
	private final ViewPager.OnPageChangeListener internalPageChangeListener = new InternalViewPagerListener();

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
	 * Builds one tab per page of the pager's adapter, titled with the adapter's page title.
	 */
	public void setViewPager(ViewPager viewPager) {

		tabStrip.removeAllViews();
		if (this.viewPager != null) {
			this.viewPager.removeOnPageChangeListener(internalPageChangeListener);
		}
		this.viewPager = viewPager;
		if (viewPager != null) {
			viewPager.addOnPageChangeListener(internalPageChangeListener);
			populateTabStrip();
		}
	}

	private void populateTabStrip() {

		final PagerAdapter adapter = viewPager.getAdapter();
		if (adapter == null) {
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < adapter.getCount(); i++) {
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

	@Override
	protected void onAttachedToWindow() {

		super.onAttachedToWindow();
		if (viewPager != null) {
			scrollToTab(viewPager.getCurrentItem(), 0);
		}
	}

	/**
	 * Scrolls so that the tab (moved on by positionOffset pixels while the pager is dragged) sits
	 * in the middle of the strip, as far as the strip can scroll.
	 */
	private void scrollToTab(int tabIndex, int positionOffset) {

		View selectedChild = tabStrip.getChildAt(tabIndex);
		if (selectedChild != null) {
			int targetScrollX = selectedChild.getLeft() + positionOffset - (getWidth() - selectedChild.getWidth()) / 2;
			scrollTo(targetScrollX, 0);
		}
	}

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

		private int scrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			View selectedTitle = tabStrip.getChildAt(position);
			if (selectedTitle != null) {
				scrollToTab(position, (int) (positionOffset * selectedTitle.getWidth()));
			}
			if (viewPagerPageChangeListener != null) {
				viewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {

			scrollState = state;
			if (viewPagerPageChangeListener != null) {
				viewPagerPageChangeListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {

			// A tap on a tab moves the pager without a drag, so the strip follows here.
			if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
				scrollToTab(position, 0);
			}
			if (viewPagerPageChangeListener != null) {
				viewPagerPageChangeListener.onPageSelected(position);
			}
		}
	}
}
