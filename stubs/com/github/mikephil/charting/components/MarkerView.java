// Stand-in for MPAndroidChart's MarkerView (not served by any registry): a layout the chart lays
// out and draws at a highlighted value, kept inside the chart it was bound to.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class MarkerView extends RelativeLayout {

    /**
     * Held strongly here; MPAndroidChart's MarkerView keeps the chart in a WeakReference.
     */
    private Chart<?> chart;

    /**
     * Inflates layoutResource into this view.
     */
    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The chart whose bounds the marker is kept inside when drawn.
     */
    public void setChartView(Chart<?> chart) {
        this.chart = chart;
    }

    /**
     * Where the marker's top left corner goes relative to the highlighted point; none by default.
     */
    public MPPointF getOffset() {
        return new MPPointF(0f, 0f);
    }

    /**
     * Called by the chart before each draw. Subclasses update their content, then call this, which
     * measures and lays the marker out at its wrapped size.
     */
    public void refreshContent(Entry e, Highlight highlight) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /**
     * Draws the marker at the point plus getOffset(), moved back inside the chart (or at least to
     * non-negative coordinates) where it would stick out.
     */
    public void draw(Canvas canvas, float posX, float posY) {
        MPPointF offset = getOffset();
        float x = posX + offset.x;
        float y = posY + offset.y;
        if (chart != null) {
            // Clamping right then left means a marker wider than the chart lands at 0 here, while
            // MPAndroidChart checks the left edge first and can leave it at a negative position.
            x = Math.min(x, chart.getWidth() - getWidth());
            y = Math.min(y, chart.getHeight() - getHeight());
        }
        x = Math.max(0f, x);
        y = Math.max(0f, y);

        int saveId = canvas.save();
        canvas.translate(x, y);
        draw(canvas);
        canvas.restoreToCount(saveId);
    }
}
