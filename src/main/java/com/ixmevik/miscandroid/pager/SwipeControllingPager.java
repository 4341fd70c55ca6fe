/*
 * ViewPager that leaves every touch to its children while the subclass's blockSwipe returns true.
 * Otherwise it stops intercepting a gesture that lands on a registered horizontally scrollable
 * child, so that child keeps the drag. The registered view ids live in a static set shared by
 * every instance in the process.
 */
package com.ixmevik.miscandroid.pager;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * ViewPager with swipe enablement control (abstract method blockSwipe).
 * It resolves horizontal scroll views' problem.
 */
public abstract class SwipeControllingPager extends ViewPager {

    /**
     * setHorizontalScrollableIDs replaces this set outright, and addHorizontalScrollableId adds to
     * whichever set is current.
     */
    private static Set<Integer> horizontalScrollableIDs = new HashSet<>();

    public SwipeControllingPager(Context context) {
        super(context, null);
    }

    public SwipeControllingPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static Set<Integer> getHorizontalScrollableIDs() {
        return horizontalScrollableIDs;
    }

    public static void setHorizontalScrollableIDs(Set<Integer> horizontalScrollableIDs) {
        SwipeControllingPager.horizontalScrollableIDs = horizontalScrollableIDs;
    }

    public static void addHorizontalScrollableId(int id) {
        SwipeControllingPager.horizontalScrollableIDs.add(id);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here and in onTouchEvent means the pager neither intercepts nor consumes
        // any touch.
        if (blockSwipe())
            return false;

        for (Integer scrollableId : horizontalScrollableIDs) {
            // findViewById searches only this pager's own view hierarchy, so ids of views outside
            // it are skipped.
            View horizontalScrollableView = findViewById(scrollableId);

            // When the touch lies inside a registered view, requesting disallow-intercept stops
            // this pager and its ancestors from taking the rest of the gesture from that view.
            if (horizontalScrollableView != null && isInView(horizontalScrollableView, ev))
                this.requestDisallowInterceptTouchEvent(true);
        }

        return super.onInterceptTouchEvent(ev);
    }

    public boolean isInView(View view, MotionEvent event) {
        if (view != null) {
            // Above API 10 the view's own bounds are shifted by the on-screen location. Older versions
            // use the global visible rect instead. Both are compared against raw screen
            // coordinates.
            if (Build.VERSION.SDK_INT > 10) {
                Rect r = new Rect();
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                r.set(0, 0, view.getWidth(), view.getHeight());
                r.offset(location[0], location[1]);

                return r.contains((int) event.getRawX(), (int) event.getRawY());
            } else {
                Rect r = new Rect();
                view.getGlobalVisibleRect(r);

                return r.contains((int) event.getRawX(), (int) event.getRawY());
            }
        }

        // A null view never contains the touch.
        return false;
    }

    protected abstract boolean blockSwipe();

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return blockSwipe() ? false : super.onTouchEvent(ev);
    }

    public int getItem(int offset) {
        // No bounds check is made: with current item 2, offset -1 gives 1 and offset -3 gives -1.
        return this.getCurrentItem() + offset;
    }
}
