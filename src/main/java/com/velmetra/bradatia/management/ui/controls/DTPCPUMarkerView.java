/*
 * A chart marker that shows the highlighted entry's value as a percentage with at most one
 * decimal, or a no-data message for entries that carry Boolean data.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.velmetra.bradatia.management.R;

import java.text.DecimalFormat;

public class DTPCPUMarkerView extends MarkerView {

    private TextView tvContent;
    DecimalFormat df;

    public DTPCPUMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);

        df = new DecimalFormat();
        df.setMaximumFractionDigits(1);

        tvContent = findViewById(R.id.tvContent);
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Entries whose data payload is a Boolean mark points with nothing recorded, so their Y
        // value is not shown.
        if (e.getData() instanceof Boolean) {
            tvContent.setText("No data recorded yet");
        } else {
            // e.g. Y 42.36 shows as "42.4 %", and 50 shows as "50 %", since trailing zeros are
            // dropped.
            tvContent.setText(df.format(e.getY()) + " %"); // set the entry-value as the display text
        }
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Places the marker left of the point with a 50 px gap and its bottom at the point; e.g. a
        // 120 by 40 marker is offset by (-170, -40).
        return new MPPointF(-getWidth()- 50, -getHeight());
    }


}
