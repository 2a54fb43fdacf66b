/*
 * Draws a small status block whose colour shows availability, a load error or a preloaded state,
 * and blinks it while availability is pending. The block is a rectangle inset on the left by the
 * corner radius plus a full-size rounded rectangle, so only the left corners look rounded. Paints
 * are created lazily on first draw and the rectangles are rebuilt on every size change; nothing is
 * drawn before the first size change. The blink runnable chains a fade-out, a fade-in and a 100 ms
 * pause, and repeats while isPending stays true.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.velmetra.bradatia.management.R;

public class AvailabilityView extends View {

    Paint availablePaint;
    Paint unavailablePaint;
    Paint blackPaint;
    Paint orangePaint;

    private Integer mWidth;
    private Integer mHeight;

    private RectF simpleRect;
    private RectF roundedRect;

    private boolean isAvailable;
    private boolean isPending = false;
    private boolean loadError;
    private boolean preloaded;

    /**
     * Bound to the looper of the thread that builds the view; blink cycles are posted here and
     * setPending clears all of them.
     */
    private Handler handler = new Handler();

    Integer cornerRadius = null;

    /**
     * Each cycle checks isPending first, so clearing the flag ends the loop at the next cycle;
     * cycle lets the nested listener re-post this same runnable.
     */
    private Runnable blink = new Runnable() {
        final Runnable cycle = this;
        @Override
        public void run() {
            if(isPending) {
                AvailabilityView.this.clearAnimation();
                Animation am = AnimationUtils.loadAnimation(getContext(),
                        R.anim.fadeout_amination);

                am.setDuration(400);
                am.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Redraws at the faded-out point so a colour change made during the blink
                        // appears before the fade-in.
                        AvailabilityView.this.invalidate();
                        final Animation am = AnimationUtils.loadAnimation(getContext() ,
                                R.anim.fadein_amination);
                        am.setDuration(400);

                        am.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                handler.postDelayed(cycle, 100);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        AvailabilityView.this.startAnimation(am);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                AvailabilityView.this.startAnimation(am);
            }
        }
    };

    public AvailabilityView(Context context) {
        super(context);
    }

    public AvailabilityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvailabilityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Called from onDraw, so the paints exist before use; each paint is built only once per view.
     */
    private void initResourcesIfNeeded() {
        if (availablePaint == null) {
            availablePaint = new Paint();
            availablePaint.setAntiAlias(true);

            availablePaint.setColor(Color.parseColor("#8DC63F"));
        }

        if (unavailablePaint == null) {
            unavailablePaint = new Paint();
            unavailablePaint.setAntiAlias(true);

            unavailablePaint.setColor(Color.parseColor("#FC5C31"));
            setLayerType(View.LAYER_TYPE_HARDWARE,null);
        }

        if (blackPaint == null) {
            blackPaint = new Paint();
            blackPaint.setAntiAlias(true);

            blackPaint.setColor(Color.parseColor("#000000"));
            setLayerType(View.LAYER_TYPE_HARDWARE,null);
        }

        if (orangePaint == null) {
            orangePaint = new Paint();
            orangePaint.setAntiAlias(true);

            orangePaint.setColor(Color.parseColor("#F3C409"));
            setLayerType(View.LAYER_TYPE_HARDWARE,null);
        }

        if (cornerRadius == null) {
            // 4dp in pixels for the current display, e.g. 12 px at density 3.
            cornerRadius = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        }
    }

    public void setLoadError(boolean loadError) {
        this.loadError = loadError;
        updateViewState();
    }

    public void setPreloaded(boolean preloaded) {
        this.preloaded = preloaded;
        updateViewState();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        initResourcesIfNeeded();

        if (simpleRect != null && simpleRect != null) {
            // Preloaded beats load error, which beats the available/unavailable choice; e.g. an
            // available device that is also preloaded draws with orangePaint.
            Paint paintToUse = isAvailable ? availablePaint : unavailablePaint;

            if (loadError) {
                paintToUse = blackPaint;
            }

            if (preloaded) {
                paintToUse = orangePaint;
            }

            // The inset rectangle covers the right-hand corners of the rounded one, leaving only
            // the left corners rounded.
            canvas.drawRect(simpleRect, paintToUse);
            canvas.drawRoundRect(roundedRect, cornerRadius, cornerRadius, paintToUse);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        mWidth = w;
        mHeight = h;

        // The radius may still be unset here, since a size change can come before the first draw,
        // and the rectangles need it.
        if (cornerRadius == null) {
            cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        }

        simpleRect = new RectF(cornerRadius, 0, mWidth, mHeight);
        roundedRect = new RectF(0, 0, mWidth, mHeight);
    }

    private void updateViewState() {
        invalidate();
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public boolean isPending() {
        return isPending;
    }

    public void setPending(boolean pending) {
        // Posted blink callbacks are dropped before the equality check, so they are cleared even
        // when the value does not change.
        handler.removeCallbacksAndMessages(null);

        if (pending == isPending) {
            return;
        }

        isPending = pending;

        if (pending) {
            // Becoming pending marks the device unavailable and starts the first blink immediately
            // instead of waiting for a post.
            isAvailable = false;
            blink.run();
        } else {
            // Leaving pending clears the animation and restores visibility and full alpha, since
            // the fade may have stopped part way.
            this.clearAnimation();
            this.setVisibility(View.VISIBLE);
            this.setAlpha(1);
        }

        updateViewState();
    }

    public void setAvailable(boolean available) {
        // Clears the pending flag without touching animations or callbacks; the blink loop sees
        // the flag at its next cycle and stops.
        isPending = false;
        this.isAvailable = available;
        updateViewState();
    }

}
