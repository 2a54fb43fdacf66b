// Stand-in for MPAndroidChart's LineDataSet (not served by any registry): keeps a list of entries,
// a label and the drawing settings a LineChart reads.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {

    private List<Entry> values;
    private final String label;

    private float xMin;
    private float xMax;
    private float yMin;
    private float yMax;

    /**
     * The line and fill colours default to dark grey here; MPAndroidChart defaults both to
     * rgb(140, 234, 255).
     */
    private int color = Color.DKGRAY;
    private int fillColor = Color.DKGRAY;
    private int fillAlpha = 85;
    /**
     * Defaults to 1 dp here; MPAndroidChart defaults to 2.5 dp.
     */
    private float lineWidth = 1f;
    private boolean drawValues = true;
    private boolean drawFilled;
    private boolean drawCircles = true;
    private boolean drawHorizontalHighlightIndicator = true;

    /**
     * The list is kept, not copied.
     */
    public LineDataSet(List<Entry> values, String label) {
        this.label = label;
        // A null list stays null here, and getEntryCount then gives 0; MPAndroidChart's
        // constructor swaps null for an empty list.
        setValues(values);
    }

    /**
     * Replaces the entries (the list is kept, not copied) and recomputes the set's x and y range.
     */
    public void setValues(List<Entry> values) {
        this.values = values;
        calcMinMax();
    }

    private void calcMinMax() {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        if (values == null) {
            return;
        }
        for (Entry e : values) {
            xMin = Math.min(xMin, e.getX());
            xMax = Math.max(xMax, e.getX());
            yMin = Math.min(yMin, e.getY());
            yMax = Math.max(yMax, e.getY());
        }
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
        drawHorizontalHighlightIndicator = enabled;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    /**
     * Line width in dp.
     */
    public void setLineWidth(float width) {
        // Stored as given in dp; MPAndroidChart clamps it to 0 to 10 and stores pixels.
        lineWidth = width;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Alpha of the fill below the line, 0 to 255.
     */
    public void setFillAlpha(int alpha) {
        fillAlpha = alpha;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getEntryCount() {
        return values == null ? 0 : values.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return values.get(index);
    }

    @Override
    public float getXMin() {
        return xMin;
    }

    @Override
    public float getXMax() {
        return xMax;
    }

    @Override
    public float getYMin() {
        return yMin;
    }

    @Override
    public float getYMax() {
        return yMax;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public int getFillColor() {
        return fillColor;
    }

    @Override
    public int getFillAlpha() {
        return fillAlpha;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    @Override
    public boolean isHorizontalHighlightIndicatorEnabled() {
        return drawHorizontalHighlightIndicator;
    }
}
