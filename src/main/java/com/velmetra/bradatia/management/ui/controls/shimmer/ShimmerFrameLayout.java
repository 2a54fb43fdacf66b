/*
 * A frame that shimmers while content loads. A non-null animator means it is shimmering.
 * startShimmer creates an endless linear 0-to-1 animator that invalidates the view on every frame.
 * dispatchDraw reads the animator's current value to position the highlight band over the
 * children. stopShimmer cancels and drops the animator, then redraws the children plain.
 */
package com.velmetra.bradatia.management.ui.controls.shimmer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

/**
 * Frame shown while content loads. Between startShimmer and stopShimmer (or until it is detached)
 * a translucent white band sweeps from left to right over its children, again and again.
 */
public class ShimmerFrameLayout extends FrameLayout {

    /**
     * One full sweep across the frame takes 1.2 seconds.
     */
    private static final long SWEEP_DURATION_MS = 1200;
    /**
     * An alpha byte of 0x4D is 77 of 255, roughly 30 percent opaque white.
     */
    private static final int HIGHLIGHT_COLOR = 0x4DFFFFFF;

    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    /**
     * The band width the shader was last built for. It starts at 0, and since the band is always
     * at least 1, the first shimmering draw builds the shader.
     */
    private int bandWidth;

    public ShimmerFrameLayout(Context context) {
        super(context);
    }

    public ShimmerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShimmerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startShimmer() {
        // Calling start while already shimmering does nothing, so no second animator is created.
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(SWEEP_DURATION_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> invalidate());
        animator.start();
    }

    public void stopShimmer() {
        if (animator == null) {
            return;
        }
        animator.cancel();
        animator = null;
        // Redraws once so the last band frame disappears.
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping on detach keeps the animator from invalidating a view that is no longer shown.
        stopShimmer();
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Without an animator, or with zero size, the children are drawn normally and no layer is
        // used.
        if (animator == null || width == 0 || height == 0) {
            super.dispatchDraw(canvas);
            return;
        }

        // The children are drawn into a layer and the band onto it with SRC_ATOP, so only the
        // children's pixels are lit, not the empty space between them.
        int layer = canvas.saveLayer(0, 0, width, height, null);
        super.dispatchDraw(canvas);

        // The band is a third of the width, at least 1 pixel. For example, a width of 900 gives a
        // band of 300.
        int band = Math.max(1, width / 3);
        // The shader and xfermode are rebuilt only when the width changes the band.
        if (band != bandWidth) {
            bandWidth = band;
            // The gradient runs across the band: transparent at both edges and the highlight color
            // in the middle.
            highlightPaint.setShader(new LinearGradient(0, 0, band, 0,
                    new int[]{Color.TRANSPARENT, HIGHLIGHT_COLOR, Color.TRANSPARENT},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            highlightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        }

        // The band enters fully left of the frame and leaves fully right of it.
        float progress = (float) animator.getAnimatedValue();
        // With width 900 and band 300: progress 0 shifts the band to x=-300, ending at the left
        // edge; 0.5 shifts it to 300, covering 300 to 600; 1 shifts it to 900, starting at the
        // right edge.
        canvas.translate(-band + progress * (width + band), 0);
        canvas.drawRect(0, 0, band, height, highlightPaint);
        // Restoring to the layer composites the shimmered children onto the canvas and also undoes
        // the translate.
        canvas.restoreToCount(layer);
    }
}
