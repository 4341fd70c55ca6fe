package com.tallera.android.lib.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * 
 * Implements default behavior for WebViews.
 * 
 */
public class TalleraWebView extends WebView {
    /**
     * Wall-clock time in milliseconds of the last invalidate call.
     */
    private long invalidateTimestamp;

    /**
     * @param context
     * @param attrs
     */
    public TalleraWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void invalidate() {
        super.invalidate();
        invalidateTimestamp = System.currentTimeMillis();
    }

    /* (non-Javadoc)
     * @see android.webkit.WebView#loadUrl(java.lang.String)
     */
    @Override
    public void loadUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            super.loadUrl(url);
        } else {
            super.loadUrl("http://" + url);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                // A down or up event moves focus to the web view if it does not have it yet.
                if (!hasFocus()) {
                    requestFocus();
                }
                break;
            default:
                break;
        }

        //throttled redraw while touching
        if ((System.currentTimeMillis() - invalidateTimestamp) >= 200) {
            // Redraws only when 200 ms have passed since the last invalidate; invalidate itself
            // also refreshes the timestamp.
            invalidate();
            invalidateTimestamp = System.currentTimeMillis();
        }

        //multi-finger zooming
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // The masked action separates extra fingers (ACTION_POINTER_DOWN) from the first one.
            // Zoom support is on only while more than one pointer is down, and the pointer-down
            // case falls into default.
            case MotionEvent.ACTION_DOWN:
                if (event.getPointerCount()>1)
                    getSettings().setSupportZoom(true);
                else
                    getSettings().setSupportZoom(false);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount()>1)
                    getSettings().setSupportZoom(true);
                else
                    getSettings().setSupportZoom(false);
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /* (non-Javadoc)
     * @see android.view.View#performClick()
     */
    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Checks if we can scroll horizontally
     * @param direction negative values checks if something can be scrolled to the left and the right otherwise.
     * @return true, if we can scroll, otherwise false.
     */
    public boolean canScrollHorizontal (int direction) {
        final int offset = computeHorizontalScrollOffset();
        // range is the scrollable distance; with range 500, offset 0 can scroll only right, and
        // offset 499 already counts as the right end because of the range - 1 check.
        final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range == 0) return false;
        if (direction < 0) {
            return offset > 0;
        } else {
            return offset < range - 1;
        }
    }
}
