// Stand-in for the terminal emulator library's BaseTextRenderer (not served by any registry):
// measures and draws rows of monospace text on a plain background.
package jackpal.androidterm.emulatorview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class BaseTextRenderer {
    /**
     * Background colour of every terminal view; read at each draw, so it may be set at start-up.
     */
    public static int DEFAULT_BACK_COLOR = 0xFF000000;

    private static final int FORE_COLOR = 0xFFDDDDDD;

    private final Paint paint;

    public BaseTextRenderer(float textSize) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setColor(FORE_COLOR);
        paint.setTextSize(textSize);
    }

    public void setTextSize(float textSize) {
        paint.setTextSize(textSize);
    }

    public float getCharacterWidth() {
        return paint.measureText("X");
    }

    public int getCharacterHeight() {
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        return Math.max(1, metrics.descent - metrics.ascent);
    }

    public void drawBackground(Canvas canvas) {
        canvas.drawColor(DEFAULT_BACK_COLOR);
    }

    /**
     * Draws one row whose top edge is at top.
     */
    public void drawRow(Canvas canvas, String text, float top) {
        canvas.drawText(text, 0, top - paint.getFontMetricsInt().ascent, paint);
    }
}
