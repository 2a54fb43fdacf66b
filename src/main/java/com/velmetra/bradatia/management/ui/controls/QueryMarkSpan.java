/*
 * Draws a range of text as a highlighted box: a filled background, a stroked border and the text
 * in black on top. draw reuses the width that getSize last stored, so the framework must measure a
 * range before drawing it.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public class QueryMarkSpan extends ReplacementSpan {
    Resources resources;
    final Paint mPaintBorder = new Paint();
    final Paint mPaintBackground;
    int mTextColor;
    int mWidth;

    public QueryMarkSpan(Context context){
        mPaintBorder.setStyle(Paint.Style.STROKE);
        mPaintBorder.setAntiAlias(true);
        mPaintBackground = new Paint();
        mPaintBackground.setStyle(Paint.Style.FILL);
        mPaintBackground.setAntiAlias(true);
        resources = context.getResources();
        mPaintBorder.setColor(Color.parseColor("#FFDF36")); // choosing a border color
        mPaintBorder.setStrokeWidth(4); // set stroke width as 4px
        mPaintBackground.setColor(Color.parseColor("#FFFF88")); // choosing a background color
        mTextColor = Color.BLACK; // choosing a text color
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Measured with the caller's paint, so the box is exactly as wide as the text; fm is not
        // touched, so line height follows the surrounding text.
        mWidth = (int) paint.measureText(text, start, end);
        return mWidth;
    }

    @Override
    public void draw( Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {

        canvas.drawRect(x, top, x+mWidth, bottom, mPaintBackground); // fills the rectangle
        // Inset by 2 px because the 4 px stroke is centred on the edge: with top 0 the edge sits
        // at 2 and the stroke covers 0 to 4, staying inside the line.
        canvas.drawRect(x, top + 2, x + mWidth, bottom - 2, mPaintBorder); // draw the border
        paint.setColor(mTextColor);
        canvas.drawText(text, start , end, x , y , paint); // draw the text
    }
}
