/*
 * A custom-font text view whose touch handler reports every event as unhandled, so it never reacts
 * to touches and its parent's handler gets them instead.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DTPTouchlessTextView extends DTPTextView
{
    public DTPTouchlessTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DTPTouchlessTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
