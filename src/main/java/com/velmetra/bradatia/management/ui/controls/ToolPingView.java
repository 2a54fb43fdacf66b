/*
 * Shows a title, an error text and a ping latency line chart. Each constructor inflates the
 * control_tool_ping layout into this view and caches its child views. The chart is not created
 * until createCharts is called, so getPingGraphView returns null before that. createCharts builds
 * an MPAndroidChart LineChart with no touch handling, a fixed 0 to 200 ms left axis and no x axis,
 * then adds it to the chart holder.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.velmetra.bradatia.management.R;

public class ToolPingView extends LinearLayout {
    private TextView titleView;
    private View separator;
    private TextView errorView;

    /**
     * Null until createCharts runs, then points at the most recently created chart.
     */
    private LineChart pingGraphView;
    private LinearLayout pingChartHolder;

    public ToolPingView(Context context) {
        super(context);
        prepareViews();
    }

    public ToolPingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        prepareViews();
    }

    public ToolPingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        prepareViews();
    }

    public TextView getErrorView() {
        return errorView;
    }

    /**
     * Each call adds a new chart to the holder without removing an earlier one.
     */
    public void createCharts() {
        pingGraphView = new LineChart(getContext());

        // Copies the holder's declared layout height, which may be a pixel size or the
        // MATCH_PARENT or WRAP_CONTENT constant, so the chart spans the holder's width at the same
        // height setting.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, pingChartHolder.getLayoutParams().height);

        pingGraphView.setLayoutParams(layoutParams);
        pingGraphView.getLegend().setEnabled(false);
        pingGraphView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        pingGraphView.getDescription().setEnabled(false);
        pingGraphView.setTouchEnabled(false);
        pingGraphView.setDragEnabled(false);
        pingGraphView.setScaleEnabled(false);
        pingGraphView.setPinchZoom(true);

        pingGraphView.getAxisRight().setEnabled(false);
        pingGraphView.getXAxis().setLabelCount(5, true);

        DTPMarkerView markerView = new DTPMarkerView(getContext(), R.layout.custom_graph_marker);
        markerView.setChartView(pingGraphView);
        pingGraphView.setMarker(markerView);

        XAxis xAxis = pingGraphView.getXAxis();
        xAxis.setEnabled(false);
        xAxis.disableAxisLineDashedLine();

        YAxis yAxis = pingGraphView.getAxisLeft();
        yAxis.removeAllLimitLines();
        yAxis.setValueFormatter(new YValueFormatter());
        // The left axis is pinned to 0 to 200, so its labels run from "0.0 ms" to "200.0 ms".
        yAxis.setAxisMaximum(200f);
        yAxis.setAxisMinimum(0f);
        yAxis.enableGridDashedLine(10f, 10f, 0f);
        yAxis.setDrawLimitLinesBehindData(true);

        pingGraphView.setAutoScaleMinMaxEnabled(true);

        pingChartHolder.addView(pingGraphView);
    }

    public LinearLayout getPingChartHolder() {
        return pingChartHolder;
    }

    public LineChart getPingGraphView() {
        return pingGraphView;
    }

    public void setTitle(String text) {
        titleView.setText(text);
    }

    public void setSeparatorVisible(boolean visible) {
        // INVISIBLE rather than GONE, so a hidden separator keeps its space and the row height
        // does not change.
        separator.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void close() {
    }

    /**
     * Appends a unit to the raw float without rounding. For example, 50f becomes "50.0 ms" and
     * 12.5f becomes "12.5 ms".
     */
    private class YValueFormatter implements IAxisValueFormatter {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return value + " ms";
        }
    }

    /**
     * Inflates with this view as the parent, so the layout's children attach directly to it. The
     * ids looked up here must exist in control_tool_ping, otherwise the fields stay null.
     */
    private void prepareViews() {
        inflate(getContext(), R.layout.control_tool_ping, this);

        titleView = findViewById(R.id.titleView);
        errorView = findViewById(R.id.errorView);
        pingChartHolder = findViewById(R.id.pingChartHolder);
        separator = findViewById(R.id.separator);
    }
}
