/*
 * Tab bar whose touch input can be switched off: while setScrollingEnabled(false) holds,
 * onFilterTouchEventForSecurity reports every event as filtered, so the view drops it and the tabs
 * ignore taps and drags. Passing true restores normal handling.
 */
package com.app.marcin.tabactivity;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FomTabLayout extends TabLayout {

    private boolean isScrollingEnabled = true; //tab scrolling enabled by default

    public FomTabLayout(Context context) {
        super(context);
    }

    public FomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollingEnabled(boolean isScrollingEnabled) {
        this.isScrollingEnabled = isScrollingEnabled;
    }

    @Override
    public boolean onFilterTouchEventForSecurity(MotionEvent ev) {
        // Short-circuit skips the superclass check entirely while touches are disabled.
        return isScrollingEnabled && super.onFilterTouchEventForSecurity(ev);
    }
}
