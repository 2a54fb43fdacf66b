// Stand-in for FadingEdgeLayout (com.bosphere.fadingedgelayout; not served by any registry): a
// FrameLayout that fades its content out towards the edges turned on with setFadeEdges.
package com.bosphere.fadingedgelayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FadingEdgeLayout extends FrameLayout {

    private boolean fadeTop;
    private boolean fadeLeft;
    private boolean fadeBottom;
    private boolean fadeRight;

    private final Paint fadePaint = new Paint();
    private float fadeLength;

    public FadingEdgeLayout(Context context) {
        super(context);
        init();
    }

    public FadingEdgeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attributes only reach FrameLayout here, while the library reads its own XML settings
        // for which edges fade and how far. So every edge stays off until setFadeEdges is called.
        init();
    }

    public FadingEdgeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The fade length is fixed at 20dp for all four edges and cannot be changed, unlike the
        // library, which lets a size be set for each edge.
        fadeLength = 20 * getResources().getDisplayMetrics().density;
        // Erases the content below where the paint is opaque.
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    /**
     * Turns the fade on or off per edge and redraws.
     */
    public void setFadeEdges(boolean fadeTop, boolean fadeLeft, boolean fadeBottom, boolean fadeRight) {
        this.fadeTop = fadeTop;
        this.fadeLeft = fadeLeft;
        this.fadeBottom = fadeBottom;
        this.fadeRight = fadeRight;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (!(fadeTop || fadeLeft || fadeBottom || fadeRight) || width <= 0 || height <= 0) {
            super.dispatchDraw(canvas);
            return;
        }

        int saveId = canvas.saveLayer(0, 0, width, height, null);
        super.dispatchDraw(canvas);
        float vertical = Math.min(fadeLength, height / 2f);
        float horizontal = Math.min(fadeLength, width / 2f);
        if (fadeTop) {
            drawFade(canvas, 0, 0, width, vertical, 0, 0, 0, vertical);
        }
        if (fadeBottom) {
            drawFade(canvas, 0, height - vertical, width, height, 0, height, 0, height - vertical);
        }
        if (fadeLeft) {
            drawFade(canvas, 0, 0, horizontal, height, 0, 0, horizontal, 0);
        }
        if (fadeRight) {
            drawFade(canvas, width - horizontal, 0, width, height, width, 0, width - horizontal, 0);
        }
        canvas.restoreToCount(saveId);
    }

    /**
     * Fades the rectangle out fully at (edgeX, edgeY) and not at all at (innerX, innerY).
     */
    private void drawFade(Canvas canvas, float left, float top, float right, float bottom,
            float edgeX, float edgeY, float innerX, float innerY) {
        fadePaint.setShader(new LinearGradient(edgeX, edgeY, innerX, innerY, Color.BLACK,
                Color.TRANSPARENT, Shader.TileMode.CLAMP));
        canvas.drawRect(left, top, right, bottom, fadePaint);
    }
}
