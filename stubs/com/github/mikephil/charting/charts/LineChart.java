// Stand-in for MPAndroidChart's LineChart (not served by any registry): keeps its LineData and, in
// onDraw, draws the data sets as lines (optionally filled, with circles and values) scaled to the
// view, with a left and right y axis, an x axis, legend, description, highlights and marker.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.text.DecimalFormat;

public class LineChart extends Chart<LineData> {

    private static final int TEXT_COLOR = Color.DKGRAY;
    private static final int AXIS_COLOR = Color.GRAY;
    private static final int GRID_COLOR = Color.LTGRAY;

    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();

    // Stored only: this stand-in neither drags nor zooms.
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom;

    private boolean autoScaleMinMax;

    // The value ranges mapped onto the plot, set by notifyDataSetChanged.
    private float xMin = 0f;
    private float xMax = 1f;
    private float yMin = 0f;
    private float yMax = 1f;

    // The plot area of the last draw, in view pixels.
    private final RectF content = new RectF();

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final DecimalFormat defaultFormat = new DecimalFormat("#.##");

    private final float padding = Utils.convertDpToPixel(5f);
    private final float labelTextSize = Utils.convertDpToPixel(10f);

    public LineChart(Context context) {
        super(context);
        linePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStyle(Paint.Style.FILL);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(Utils.convertDpToPixel(0.5f));
        labelPaint.setColor(TEXT_COLOR);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /**
     * Drawn with the same range as the left axis.
     */
    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    /**
     * With auto-scaling, an axis minimum or maximum set on an axis is widened to take in data
     * outside it; without, the set bounds are kept and such data is cut off.
     */
    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        autoScaleMinMax = enabled;
    }

    @Override
    public void notifyDataSetChanged() {
        LineData data = getData();
        if (data == null) {
            return;
        }
        xMin = lowerBound(getXAxis(), data.getXMin());
        xMax = upperBound(getXAxis(), data.getXMax());
        if (xMax <= xMin) {
            xMax = xMin + 1f;
        }
        // The y range is the data's exact minimum and maximum, or the bounds set on the axis.
        // MPAndroidChart adds a share of the range as space above and below, so here the extreme
        // points sit on the plot's top and bottom edges.
        yMin = lowerBound(axisLeft, data.getYMin());
        yMax = upperBound(axisLeft, data.getYMax());
        // A flat range is widened upward only: if every y is 3, the plot covers 3..4, where
        // MPAndroidChart would widen it by one on each side to 2..4.
        if (yMax <= yMin) {
            yMax = yMin + 1f;
        }
    }

    private float lowerBound(AxisBase axis, float dataMin) {
        if (!axis.isAxisMinCustom()) {
            return dataMin;
        }
        return autoScaleMinMax ? Math.min(axis.getAxisMinimum(), dataMin) : axis.getAxisMinimum();
    }

    private float upperBound(AxisBase axis, float dataMax) {
        if (!axis.isAxisMaxCustom()) {
            return dataMax;
        }
        return autoScaleMinMax ? Math.max(axis.getAxisMaximum(), dataMax) : axis.getAxisMaximum();
    }

    private float xToPixel(float x) {
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    private float yToPixel(float y) {
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        LineData data = getData();
        if (data == null) {
            return null;
        }
        // Every entry of every set is a candidate, and the smallest straight-line pixel distance
        // wins, with no limit, so a touch anywhere on the chart returns some point. MPAndroidChart
        // first narrows to the x value nearest the touch and ignores points farther than a maximum
        // highlight distance.
        Highlight nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                double distance = Math.hypot(xToPixel(e.getX()) - x, yToPixel(e.getY()) - y);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = new Highlight(e.getX(), e.getY(), i);
                }
            }
        }
        return nearest;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LineData data = getData();
        if (data == null) {
            return;
        }

        labelPaint.setTextSize(labelTextSize);
        Paint.FontMetrics metrics = labelPaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;

        XAxis xAxis = getXAxis();
        float[] leftValues = axisValues(axisLeft, yMin, yMax);
        float[] rightValues = axisValues(axisRight, yMin, yMax);
        float[] xValues = axisValues(xAxis, xMin, xMax);
        boolean drawLegend = getLegend().isEnabled() && data.getDataSetCount() > 0;

        content.left = padding + (axisLeft.isEnabled() ? widestLabel(axisLeft, leftValues) + padding : 0f);
        content.right = getWidth() - padding - (axisRight.isEnabled() ? widestLabel(axisRight, rightValues) + padding : 0f);
        content.top = padding + (axisLeft.isEnabled() || axisRight.isEnabled() ? textHeight / 2f : 0f);
        content.bottom = getHeight() - padding
                - (xAxis.isEnabled() ? textHeight + padding : 0f)
                - (drawLegend ? textHeight + padding : 0f);
        if (content.width() <= 0f || content.height() <= 0f) {
            return;
        }

        if (axisLeft.isEnabled()) {
            drawYAxis(canvas, axisLeft, leftValues, content.left, content.left - padding, Paint.Align.RIGHT);
        }
        if (axisRight.isEnabled()) {
            drawYAxis(canvas, axisRight, rightValues, content.right, content.right + padding, Paint.Align.LEFT);
        }
        // The x labels always sit below the plot, while MPAndroidChart's x axis puts them at the
        // top unless its position is changed.
        if (xAxis.isEnabled()) {
            drawXAxis(canvas, xAxis, xValues, content.bottom + padding - metrics.ascent);
        }

        drawDataSets(canvas, data);
        drawHighlights(canvas, data);

        if (drawLegend) {
            float legendTop = content.bottom + padding + (xAxis.isEnabled() ? textHeight + padding : 0f);
            drawLegend(canvas, data, legendTop - metrics.ascent);
        }

        Description description = getDescription();
        if (description.isEnabled() && description.getText() != null && !description.getText().isEmpty()) {
            labelPaint.setTextSize(Utils.convertDpToPixel(description.getTextSize()));
            labelPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), content.right - padding,
                    content.bottom - Utils.convertDpToPixel(description.getYOffset()), labelPaint);
            labelPaint.setTextAlign(Paint.Align.LEFT);
            labelPaint.setTextSize(labelTextSize);
        }
    }

    /**
     * With forced labels, exactly the label count spread evenly over min..max; otherwise at most
     * that many on a round step (1, 2 or 5 times a power of ten) inside min..max.
     */
    private float[] axisValues(AxisBase axis, float min, float max) {
        int count = axis.getLabelCount();
        if (axis.isForceLabelsEnabled()) {
            float[] values = new float[count];
            float step = (max - min) / (count - 1);
            for (int i = 0; i < count; i++) {
                values[i] = min + step * i;
            }
            return values;
        }
        double rawStep = (max - min) / (double) (count - 1);
        double magnitude = Math.pow(10, Math.floor(Math.log10(rawStep)));
        double step = magnitude * 10;
        for (double factor : new double[] {1, 2, 5}) {
            if (magnitude * factor >= rawStep) {
                step = magnitude * factor;
                break;
            }
        }
        double first = Math.ceil(min / step) * step;
        int n = Math.max(0, (int) Math.floor((max - first) / step + 1e-6) + 1);
        float[] values = new float[n];
        for (int i = 0; i < n; i++) {
            values[i] = (float) (first + step * i);
        }
        return values;
    }

    private String formatLabel(AxisBase axis, float value) {
        if (axis.getValueFormatter() != null) {
            return axis.getValueFormatter().getFormattedValue(value, axis);
        }
        return defaultFormat.format(value);
    }

    private float widestLabel(AxisBase axis, float[] values) {
        float widest = 0f;
        for (float value : values) {
            widest = Math.max(widest, labelPaint.measureText(formatLabel(axis, value)));
        }
        return widest;
    }

    private void setGridPaint(int color, PathEffect effect) {
        gridPaint.setColor(color);
        gridPaint.setPathEffect(effect);
    }

    /**
     * Grid lines across the plot and labels beside it at each value, and the axis line at lineX.
     */
    private void drawYAxis(Canvas canvas, YAxis axis, float[] values, float lineX, float labelX, Paint.Align align) {
        Paint.FontMetrics metrics = labelPaint.getFontMetrics();
        labelPaint.setTextAlign(align);
        for (float value : values) {
            float y = yToPixel(value);
            setGridPaint(GRID_COLOR, axis.getGridDashPathEffect());
            path.reset();
            path.moveTo(content.left, y);
            path.lineTo(content.right, y);
            canvas.drawPath(path, gridPaint);
            canvas.drawText(formatLabel(axis, value), labelX, y - (metrics.ascent + metrics.descent) / 2f, labelPaint);
        }
        labelPaint.setTextAlign(Paint.Align.LEFT);
        setGridPaint(AXIS_COLOR, axis.getAxisLineDashPathEffect());
        path.reset();
        path.moveTo(lineX, content.top);
        path.lineTo(lineX, content.bottom);
        canvas.drawPath(path, gridPaint);
    }

    /**
     * Grid lines up the plot and labels below it at each value, and the axis line at the bottom.
     */
    private void drawXAxis(Canvas canvas, XAxis axis, float[] values, float baseline) {
        labelPaint.setTextAlign(Paint.Align.CENTER);
        for (float value : values) {
            float x = xToPixel(value);
            setGridPaint(GRID_COLOR, axis.getGridDashPathEffect());
            path.reset();
            path.moveTo(x, content.top);
            path.lineTo(x, content.bottom);
            canvas.drawPath(path, gridPaint);
            canvas.drawText(formatLabel(axis, value), x, baseline, labelPaint);
        }
        labelPaint.setTextAlign(Paint.Align.LEFT);
        setGridPaint(AXIS_COLOR, axis.getAxisLineDashPathEffect());
        path.reset();
        path.moveTo(content.left, content.bottom);
        path.lineTo(content.right, content.bottom);
        canvas.drawPath(path, gridPaint);
    }

    private void drawDataSets(Canvas canvas, LineData data) {
        // Circles are always solid and 4dp across every set. MPAndroidChart draws them at each
        // set's own circle radius, with a hole by default.
        float circleRadius = Utils.convertDpToPixel(4f);

        int saveId = canvas.save();
        canvas.clipRect(content);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            int count = set.getEntryCount();
            if (count == 0) {
                continue;
            }

            path.reset();
            for (int j = 0; j < count; j++) {
                Entry e = set.getEntryForIndex(j);
                if (j == 0) {
                    path.moveTo(xToPixel(e.getX()), yToPixel(e.getY()));
                } else {
                    path.lineTo(xToPixel(e.getX()), yToPixel(e.getY()));
                }
            }

            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(path);
                // The fill always closes along the plot's bottom edge. MPAndroidChart's default
                // fill line is zero when the data spans both signs.
                fill.lineTo(xToPixel(set.getEntryForIndex(count - 1).getX()), content.bottom);
                fill.lineTo(xToPixel(set.getEntryForIndex(0).getX()), content.bottom);
                fill.close();
                fillPaint.setColor(set.getFillColor());
                fillPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, fillPaint);
            }

            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(Utils.convertDpToPixel(set.getLineWidth()));
            canvas.drawPath(path, linePaint);

            if (set.isDrawCirclesEnabled()) {
                fillPaint.setColor(set.getColor());
                for (int j = 0; j < count; j++) {
                    Entry e = set.getEntryForIndex(j);
                    canvas.drawCircle(xToPixel(e.getX()), yToPixel(e.getY()), circleRadius, fillPaint);
                }
            }
        }
        canvas.restoreToCount(saveId);

        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(labelTextSize * 0.9f);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            if (!set.isDrawValuesEnabled()) {
                continue;
            }
            labelPaint.setColor(set.getColor());
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                float x = xToPixel(e.getX());
                float y = yToPixel(e.getY());
                if (content.contains(x, y)) {
                    // Values always use the fixed "#.##" pattern in the set's line colour, and no
                    // formatter of the data set is consulted, unlike MPAndroidChart.
                    canvas.drawText(defaultFormat.format(e.getY()), x, y - padding, labelPaint);
                }
            }
        }
        labelPaint.setColor(TEXT_COLOR);
        labelPaint.setTextSize(labelTextSize);
        labelPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * A vertical (and, unless the set turned it off, horizontal) line through each highlighted
     * value, and the marker drawn there.
     */
    private void drawHighlights(Canvas canvas, LineData data) {
        Highlight[] highlights = getHighlighted();
        if (highlights == null) {
            return;
        }
        for (Highlight highlight : highlights) {
            if (highlight.getDataSetIndex() >= data.getDataSetCount()) {
                continue;
            }
            ILineDataSet set = data.getDataSetByIndex(highlight.getDataSetIndex());
            Entry entry = nearestEntry(set, highlight.getX());
            if (entry == null) {
                continue;
            }
            float x = xToPixel(entry.getX());
            float y = yToPixel(entry.getY());
            if (x < content.left || x > content.right) {
                continue;
            }

            // Highlight lines take the set's line colour at 1dp, where MPAndroidChart uses a
            // separate highlight colour and width kept on the data set.
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(Utils.convertDpToPixel(1f));
            canvas.drawLine(x, content.top, x, content.bottom, linePaint);
            if (set.isHorizontalHighlightIndicatorEnabled()) {
                canvas.drawLine(content.left, y, content.right, y, linePaint);
            }

            MarkerView marker = getMarker();
            if (marker != null) {
                marker.refreshContent(entry, highlight);
                marker.draw(canvas, x, y);
            }
        }
    }

    private Entry nearestEntry(ILineDataSet set, float x) {
        Entry nearest = null;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (nearest == null || Math.abs(e.getX() - x) < Math.abs(nearest.getX() - x)) {
                nearest = e;
            }
        }
        return nearest;
    }

    /**
     * A square in each set's colour followed by its label, left to right.
     */
    private void drawLegend(Canvas canvas, LineData data, float baseline) {
        float box = labelTextSize * 0.8f;
        float x = content.left;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            fillPaint.setColor(set.getColor());
            canvas.drawRect(x, baseline - box, x + box, baseline, fillPaint);
            x += box + padding;
            String label = set.getLabel() == null ? "" : set.getLabel();
            canvas.drawText(label, x, baseline, labelPaint);
            x += labelPaint.measureText(label) + 2 * padding;
        }
    }
}
