/*
 * A span that forwards taps to a View.OnClickListener and styles its text with the given typeface.
 */
package com.core.common;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable part of a text that runs its listener and is drawn in its typeface, without the
 * link underline.
 */
public class InternalClickableSpan extends ClickableSpan {

    private final View.OnClickListener listener;
    private final Typeface typeface;

    public InternalClickableSpan(View.OnClickListener listener, Typeface typeface) {
        this.listener = listener;
        this.typeface = typeface;
    }

    @Override
    public void onClick(View widget) {
        // The listener gets the widget view that holds the text, not the span.
        listener.onClick(widget);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // Not calling super leaves the text in its own colour instead of the link colour.
        paint.setTypeface(typeface);
        paint.setUnderlineText(false);
    }
}
