/*
 * Pager whose swiping can be switched off with setPagingEnabled(false). Both touch hooks then
 * return false, so the pager neither takes gestures away from its pages nor moves on a drag, while
 * the views inside a page still get their own touches.
 */
package com.app.marcin.tabactivity;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FomViewPager extends ViewPager {

    private boolean isPagingEnabled = true; // swipe screen enabled by default

    public FomViewPager(Context context) {
        super(context);
    }

    public FomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean isPagingEnabled) {
        this.isPagingEnabled = isPagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false lets child views handle the whole gesture.
        return this.isPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.isPagingEnabled && super.onTouchEvent(event);
    }
}
