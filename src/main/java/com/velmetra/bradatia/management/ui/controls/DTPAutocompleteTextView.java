/*
 * An auto-complete text field that uses a bundled Raleway font and offers suggestions whenever its
 * adapter has items, however few characters are typed. Each constructor applies the regular style,
 * and the font is loaded from assets once per instance and then cached in typeface.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class DTPAutocompleteTextView extends AppCompatAutoCompleteTextView {
    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";
    Typeface typeface;

    public DTPAutocompleteTextView(Context context) {
        super(context);
        this.applyCustomFont(context);
    }


    public DTPAutocompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.applyCustomFont(context);
    }

    public DTPAutocompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.applyCustomFont(context);
    }

    private void applyCustomFont(Context context, AttributeSet attr) {
        this.setTypeface(this.selectTypeface(context, attr.getAttributeIntValue(ANDROID_SCHEMA, "textStyle", Typeface.NORMAL)));
    }

    private void applyCustomFont(Context context) {
        this.setTypeface(this.selectTypeface(context, Typeface.NORMAL));
    }

    /**
     * Typed length is ignored: a missing or empty adapter means no filtering, and any items mean
     * filtering even with no text typed.
     */
    @Override
    public boolean enoughToFilter() {
        return this.getAdapter() != null && !(this.getAdapter().isEmpty());
    }

    /**
     * Only the first call chooses a file by style; later calls return the cached font whatever
     * style they pass, so regular then bold still yields regular.
     */
    private Typeface selectTypeface(Context context, int textStyle) {
        if(typeface == null) {
            switch (textStyle) {
                case Typeface.BOLD: {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Bold.ttf");
                } break;
                case Typeface.ITALIC: {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Italic.ttf");
                } break;
                case Typeface.BOLD_ITALIC: {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-BoldItalic.ttf");
                } break;
                default: {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Regular.ttf");
                } break;
            }
        }

        return typeface;
    }
}
