/*
 * Measures a swipe-controlled pager so that, when the parent leaves the height unconstrained, its
 * height wraps the tallest page, then clamps that height between optional limits. onMeasure first
 * runs the normal measure. It then asks the adapter to instantiate each page with a null
 * container, measures each page at the pager's width, and measures the pager again at the
 * resulting exact height.
 */
package com.ixmevik.miscandroid.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Fixes height measuring for ViewPagers by measuring every page and wrapping the tallest one.
 */
public class HeightWrappingViewPager extends SwipeControlViewPager {

    /**
     * Upper height bound in pixels; the default -1 leaves the height unbounded.
     */
    private int maxHeight = -1;
    private int minHeight = 0;

    public HeightWrappingViewPager(Context context) {
        super(context);
        setOffscreenPageLimit(0);
    }

    public HeightWrappingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOffscreenPageLimit(0);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This first pass fixes the width and a starting height, and the page loop below can only
        // raise that height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Under an AT_MOST or EXACTLY parent spec the first measurement stands unchanged.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {

            int h = getMeasuredHeight();
            int w = getMeasuredWidth();

            int widthMeasureSpecNew = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);

            if (getAdapter() != null && getAdapter().getCount() > 0) {
                // measure every page and keep the tallest height
                for (int i = 0; i < getAdapter().getCount(); i++) {
                    View pageView = (View) getAdapter().instantiateItem(null, i);
                    pageView.measure(widthMeasureSpecNew, MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
                    h = Math.max(h, pageView.getMeasuredHeight());
                }
            }

            // a negative maxHeight means no upper limit
            if (maxHeight >= 0 && h > maxHeight) {
                h = maxHeight;
            }

            // minHeight is applied after maxHeight, so it wins when it exceeds maxHeight; pages of
            // 120 and 300 px with maxHeight 250 and minHeight 0 give 250.
            if (h < minHeight) {
                h = minHeight;
            }

            int hMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpecNew, hMeasureSpec);
        }
    }
}
