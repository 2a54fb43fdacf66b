// Stand-in for MPAndroidChart's XAxis (not served by any registry): the horizontal axis a chart
// draws below its plot when enabled.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
