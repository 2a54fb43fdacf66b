// Stand-in for MPAndroidChart's Chart (not served by any registry): an android View that keeps a
// data object, its legend, description, x axis, marker and highlighted values, and passes touches
// to a ChartTouchListener when touch is enabled.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

public abstract class Chart<T> extends View {

    private T data;

    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();

    private MarkerView marker;
    private Highlight[] highlighted;

    private boolean touchEnabled = true;
    private final ChartTouchListener touchListener;
    private OnChartGestureListener gestureListener;

    public Chart(Context context) {
        super(context);
        touchListener = new ChartTouchListener(this);
    }

    /**
     * Replaces the data, clears the highlights and redraws.
     */
    public void setData(T data) {
        this.data = data;
        highlighted = null;
        notifyDataSetChanged();
        invalidate();
    }

    /**
     * Null until setData.
     */
    public T getData() {
        return data;
    }

    /**
     * Recomputes what the chart derives from its data (axis ranges); call it after the data
     * changed, then invalidate().
     */
    public abstract void notifyDataSetChanged();

    /**
     * The highlight for the value nearest to a touch at (x, y) in view pixels, or null when there
     * is none.
     */
    public abstract Highlight getHighlightByTouchPoint(float x, float y);

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    /**
     * The marker drawn at each highlighted value.
     */
    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public MarkerView getMarker() {
        return marker;
    }

    /**
     * Marks these values; null or empty clears every highlight. Redraws.
     */
    public void highlightValues(Highlight[] highs) {
        highlighted = highs == null || highs.length == 0 ? null : highs;
        invalidate();
    }

    /**
     * Null when nothing is highlighted.
     */
    public Highlight[] getHighlighted() {
        return highlighted;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    public OnChartGestureListener getOnChartGestureListener() {
        return gestureListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) {
            return super.onTouchEvent(event);
        }
        return touchListener.onTouch(this, event);
    }
}
