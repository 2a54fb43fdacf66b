/*
 * Gives a LinearLayout a rounded-corner background. A drawable resource is tiled into a bitmap the
 * size of the view and clipped by drawing a rounded rectangle. That bitmap becomes the view's
 * background. onSizeChanged posts this work once. setBackground and setCornerRadius only store
 * values, so they take effect only if called before the posted step runs.
 */
package com.velmetra.bradatia.management.ui.controls

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout

@TargetApi(11)
class ExLinearLayout : LinearLayout {
    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {}

    private var backgroundDrawn = false
    private var backgroundResId: Int? = null
    var backgroundAlpha: Int? = 255
    /**
     * Radius in dp, converted to pixels when drawing; for example, 12 at a display density of 2.0
     * gives 24 px.
     */
    private var cornerRadius = 12f

    private fun drawRoundedBackground(width : Int, height : Int) {
        // With no resource or a zero dimension nothing is drawn, and the current background stays.
        if (backgroundResId == null || width == 0 || height == 0) {
            return
        }

        val output = Bitmap.createBitmap(width,
            height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        // REPEAT on both axes tiles the decoded image across the view instead of stretching it.
        val bitmapShader =
            BitmapShader(BitmapFactory.decodeResource(resources, backgroundResId!!), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)

        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        paint.isAntiAlias = true
        paint.shader = bitmapShader

        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            cornerRadius, resources.displayMetrics);

        canvas.drawRoundRect(rect, px, px, paint)

        val drawable = BitmapDrawable(resources, output)

        // A null alpha keeps the drawable's default opacity; otherwise the value runs from 0
        // (transparent) to 255.
        backgroundAlpha?.let{
            drawable.alpha = it
        }
        setBackgroundDrawable(drawable)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The rounded background is drawn only once, for the first size the view gets
        if (!backgroundDrawn) {
            post { drawRoundedBackground(w, h) }
            backgroundDrawn = true
        }
    }

    fun setBackground(resourceId: Int) {
        backgroundResId = resourceId
    }

    fun setCornerRadius(value : Float) {
        cornerRadius = value
    }
}
