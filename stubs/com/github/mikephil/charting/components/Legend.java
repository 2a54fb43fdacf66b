// Stand-in for MPAndroidChart's Legend (not served by any registry): when enabled, the chart draws
// a colour square and the label of each data set below the plot.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
