/*
 * Fills the chart library's tap marker for one entry: refreshContent writes the entry's time and
 * rounded value into a text view found once in the constructor, and getOffset places the popup
 * above and left of the point.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.widget.TextView;

import com.core.TimeFormats;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.velmetra.bradatia.management.R;

import org.joda.time.DateTime;

public class DTPMarkerView extends MarkerView {

    private TextView tvContent;

    public DTPMarkerView(Context context, int layoutResource)
    {
        super(context, layoutResource);

        tvContent = findViewById(R.id.tvContent);
    }

    // callbacks everytime the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight)
    {
        // A Boolean as entry data marks a point with no recording; any other data must be a
        // DateTime or the cast fails.
        if (e.getData() instanceof Boolean) {
            tvContent.setText("No data recorded yet");
        }
        else {
            DateTime time = (DateTime)e.getData();
            String timeString = TimeFormats.defaultGraphTimeFormat.format(time.toDate());

            // Y is rounded to a whole number, so 41.6 gives a second line of "42 ms".
            tvContent.setText(timeString + "\r\n" + String.valueOf(Math.round(e.getY())) + " ms");
        }

        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset()
    {
        // Puts the popup's bottom at the point and its right edge 50 px left of it; a 200 by 80
        // marker gets offset (-250, -80).
        return new MPPointF(-getWidth() - 50, -getHeight());
    }
}
