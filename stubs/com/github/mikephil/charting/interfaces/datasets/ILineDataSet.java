// Stand-in for MPAndroidChart's ILineDataSet (not served by any registry): what a chart reads from
// a line data set to draw it.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

    String getLabel();

    int getEntryCount();

    Entry getEntryForIndex(int index);

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();

    int getColor();

    int getFillColor();

    int getFillAlpha();

    /**
     * Line width in dp.
     */
    float getLineWidth();

    boolean isDrawFilledEnabled();

    boolean isDrawCirclesEnabled();

    boolean isDrawValuesEnabled();

    boolean isHorizontalHighlightIndicatorEnabled();
}
