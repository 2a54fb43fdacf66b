package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.widget.TextView;

import com.core.TimeFormats;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.velmetra.bradatia.management.R;

/**
 * Chart marker that shows the sample time and the TX and RX rates in bps.
 */
public class DTPTXRXMarkerView extends MarkerView {

    private TextView tvContent;

    public DTPTXRXMarkerView(Context context, int layoutResource)
    {
        super(context, layoutResource);

        tvContent = findViewById(R.id.tvContent);
    }

    // callbacks everytime the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight)
    {
        // Here a null payload is the placeholder, unlike DTPMarkerView, which checks for a
        // Boolean. Non-null data must be DTPTXRXMarkerData.
        if (e.getData() == null) {
            tvContent.setText("No data recorded yet");
        }
        else {
            DTPTXRXMarkerData data = (DTPTXRXMarkerData)e.getData();
            String timeString = TimeFormats.defaultGraphTimeFormat.format(data.time.toDate());

            // The rates are bytes in the one-second sample, shown in bits: TX 1234.6 and RX 0.4
            // show as "TX: 9877 bps" and "RX: 3 bps" below the time.
            tvContent.setText(timeString + "\r\nTX: " + String.valueOf(Math.round(data.TX * 8)) + " bps\r\nRX: " + String.valueOf(Math.round(data.RX * 8)) + " bps");
        }

        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset()
    {
        // Same offset as DTPMarkerView: left by width plus 50 px, up by full height.
        return new MPPointF(-getWidth() - 50, -getHeight());
    }
}
