/*
 * Text view that loads a face from the app's fonts assets to match the XML textStyle, using
 * regular when no attributes are given. The face is cached per instance, so only the first style a
 * view asks for is ever loaded for it.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class DTPTextView extends AppCompatTextView
{
    /**
     * Views built in code have no attributes, so they always get the regular face.
     */
    public DTPTextView(Context context) {
        super(context);

        applyCustomFont(context);
    }

    public DTPTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        applyCustomFont(context, attrs);
    }

    public DTPTextView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        applyCustomFont(context, attrs);
    }

    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    private void applyCustomFont(Context context, AttributeSet attr)
    {
        // Typeface style flags combine, so textStyle "bold|italic" reads as 3 and picks the bold
        // italic file.
        int textStyle = attr.getAttributeIntValue(ANDROID_SCHEMA, "textStyle", Typeface.NORMAL);

        Typeface customFont = selectTypeface(context, textStyle);

        setTypeface(customFont);
    }

    private void applyCustomFont(Context context)
    {
        int textStyle = Typeface.NORMAL;

        Typeface customFont = selectTypeface(context, textStyle);

        setTypeface(customFont);
    }

    Typeface typeface;

    private Typeface selectTypeface(Context context, int textStyle)
    {
        // Once the field is set it is returned as is, whatever style later calls pass.
        if (typeface == null) {
            switch (textStyle) {
                case Typeface.BOLD:
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Bold.ttf");
                    break;
                case Typeface.ITALIC:
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Italic.ttf");
                    break;
                case Typeface.BOLD_ITALIC:
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-BoldItalic.ttf");
                    break;
                case Typeface.NORMAL:
                // Values outside the four style constants also fall back to regular.
                default:
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Regular.ttf");
                    break;
            }
        }

        return typeface;
    }
}
