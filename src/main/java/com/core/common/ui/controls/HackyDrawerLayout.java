/*
 * Remembers the latest disallow-intercept request from a child, and while that request is set,
 * briefly clears it for each multi-touch event so the drawer's own dispatch can intercept, then
 * sets it again.
 */
package com.core.common.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * DrawerLayout that lets the parent intercept multi-touch events even when a child
 * has disallowed interception.
 */
public class HackyDrawerLayout extends DrawerLayout 
{
    /**
     * Tracks the last value passed to requestDisallowInterceptTouchEvent; dispatchTouchEvent reads
     * it.
     */
    private boolean mIsDisallowIntercept = false;

    public HackyDrawerLayout(Context context) {
        super(context);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept)
    {
        mIsDisallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) 
    {
        if( ev.getPointerCount() > 1 && mIsDisallowIntercept ) 
        {
            // These calls also update the field, so restoring true afterwards keeps the child's
            // request for later single-pointer events.
            requestDisallowInterceptTouchEvent(false);
            boolean handled = super.dispatchTouchEvent(ev);
            requestDisallowInterceptTouchEvent(true);
            return handled;
        } 
        else 
        {
            return super.dispatchTouchEvent(ev);
        }
    }
}
