// Stand-in for MPAndroidChart's AxisBase (not served by any registry): the settings a chart reads
// to draw an axis: label count, value formatter, fixed minimum/maximum and line dash effects.
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase extends ComponentBase {

    private int labelCount = 6;
    private boolean forceLabels;
    private IAxisValueFormatter valueFormatter;
    private DashPathEffect axisLineDashPathEffect;
    private DashPathEffect gridDashPathEffect;
    private boolean drawLimitLinesBehindData;

    private boolean customAxisMin;
    private boolean customAxisMax;
    private float axisMinimum;
    private float axisMaximum;

    /**
     * With force true, exactly count labels are spread evenly from the axis minimum to its
     * maximum; otherwise at most count labels are put on round steps.
     */
    public void setLabelCount(int count, boolean force) {
        // Counts below 2 become 2, but large counts are kept as they are, whereas MPAndroidChart
        // also caps the count at 25.
        labelCount = Math.max(2, count);
        forceLabels = force;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public boolean isForceLabelsEnabled() {
        return forceLabels;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /**
     * Null when none was set.
     */
    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void disableAxisLineDashedLine() {
        axisLineDashPathEffect = null;
    }

    public DashPathEffect getAxisLineDashPathEffect() {
        return axisLineDashPathEffect;
    }

    /**
     * Grid lines are drawn dashed: lineLength and spaceLength in px, phase as the dash offset.
     */
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDashPathEffect = new DashPathEffect(new float[] {lineLength, spaceLength}, phase);
    }

    public DashPathEffect getGridDashPathEffect() {
        return gridDashPathEffect;
    }

    /**
     * This stand-in has no way to add limit lines, so there are none to remove.
     */
    public void removeAllLimitLines() {
    }

    public void setDrawLimitLinesBehindData(boolean enabled) {
        drawLimitLinesBehindData = enabled;
    }

    public boolean isDrawLimitLinesBehindDataEnabled() {
        return drawLimitLinesBehindData;
    }

    public void setAxisMinimum(float min) {
        customAxisMin = true;
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        customAxisMax = true;
        axisMaximum = max;
    }

    public boolean isAxisMinCustom() {
        return customAxisMin;
    }

    public boolean isAxisMaxCustom() {
        return customAxisMax;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }
}
