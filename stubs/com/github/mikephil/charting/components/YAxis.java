// Stand-in for MPAndroidChart's YAxis (not served by any registry): a vertical axis a chart draws
// left or right of its plot when enabled.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
