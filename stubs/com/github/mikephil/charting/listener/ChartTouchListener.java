// Stand-in for MPAndroidChart's ChartTouchListener (not served by any registry): turns touches on a
// chart into a tap (which highlights the nearest value) or a drag, and reports them to the chart's
// OnChartGestureListener.
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.highlight.Highlight;

public class ChartTouchListener implements View.OnTouchListener {

    public enum ChartGesture {
        /**
         * There are only these three here; MPAndroidChart's enum also has zoom, rotate,
         * double-tap, long-press and fling gestures.
         */
        NONE, DRAG, SINGLE_TAP
    }

    private final Chart<?> chart;
    private final int touchSlop;

    private ChartGesture lastGesture = ChartGesture.NONE;
    private float downX;
    private float downY;

    public ChartTouchListener(Chart<?> chart) {
        this.chart = chart;
        touchSlop = ViewConfiguration.get(chart.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The listener's long-press, double-tap, fling, scale and translate callbacks are never
        // called here.
        OnChartGestureListener listener = chart.getOnChartGestureListener();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                lastGesture = ChartGesture.NONE;
                if (listener != null) {
                    listener.onChartGestureStart(event, lastGesture);
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                if (lastGesture == ChartGesture.NONE
                        && (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop)) {
                    lastGesture = ChartGesture.DRAG;
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (lastGesture == ChartGesture.NONE) {
                    lastGesture = ChartGesture.SINGLE_TAP;
                    // A tap always highlights the nearest value here; MPAndroidChart clears the
                    // highlight when the same value is tapped again.
                    Highlight highlight = chart.getHighlightByTouchPoint(event.getX(), event.getY());
                    chart.highlightValues(highlight == null ? null : new Highlight[] {highlight});
                    if (listener != null) {
                        listener.onChartSingleTapped(event);
                    }
                }
                if (listener != null) {
                    listener.onChartGestureEnd(event, lastGesture, chart);
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onChartGestureEnd(event, lastGesture, chart);
                }
                return true;

            default:
                return false;
        }
    }
}
