/*
 * Gives a check box inflated from XML the app's regular asset font: each constructor reads the
 * android textStyle attribute and applies the face that selectTypeface returns.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class DTPCheckbox extends AppCompatCheckBox
{
    public DTPCheckbox(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        applyCustomFont(context, attrs);
    }

    public DTPCheckbox(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        applyCustomFont(context, attrs);
    }

    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    /**
     * A missing textStyle attribute counts as normal.
     */
    private void applyCustomFont(Context context, AttributeSet attr)
    {
        int textStyle = attr.getAttributeIntValue(ANDROID_SCHEMA, "textStyle", Typeface.NORMAL);

        Typeface customFont = selectTypeface(context, textStyle);

        setTypeface(customFont);
    }

    Typeface typeface;

    /**
     * Loads the asset on the first call and keeps it for this instance; every style gets the same
     * regular face.
     */
    private Typeface selectTypeface(Context context, int textStyle)
    {
        if (typeface == null)
        {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Regular.ttf");
        }

        return typeface;
    }
}
