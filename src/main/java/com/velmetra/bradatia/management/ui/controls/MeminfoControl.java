/*
 * Compound view that shows total, free and available memory as text, plus a usage bar whose filled
 * part is scaled to the used fraction. init inflates the layout and keeps its text and bar views.
 * setInfo formats the three values and resizes the filled bar once the full bar has a width.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmetra.bradatia.management.R;

import java.text.DecimalFormat;

public class MeminfoControl extends LinearLayout {

    private View rootView;
    private TextView memTotalView;
    private TextView memFreeView;
    private TextView memAvailableView;
    private View usageBarFull;
    private View usageBarElevated;

    public MeminfoControl(Context context) {
        super(context);

        init(context);
    }

    public MeminfoControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public MeminfoControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.control_meminfo, null);

        addView(rootView);

        memTotalView = rootView.findViewById(R.id.memTotalView);
        memFreeView = rootView.findViewById(R.id.memFreeView);
        memAvailableView = rootView.findViewById(R.id.memAvailableView);
        usageBarFull = rootView.findViewById(R.id.usageBarFull);
        usageBarElevated = rootView.findViewById(R.id.usageBarElevated);
    }

    /**
     * All three arguments are unboxed, so a null one throws NullPointerException. Each value is
     * divided by 1,000,000 and shown with three decimals: 8,000,000 becomes 8.000 GB.
     */
    public void setInfo(Double memTotal, Double memFree, Double memAvailable) {
        final DecimalFormat df = new DecimalFormat("####0.000");

        memTotalView.setText("Total: " + df.format((memTotal / 1000.0) / 1000.0) + " GB");
        memFreeView.setText("Free: " + df.format((memFree / 1000.0) / 1000.0) + " GB");
        memAvailableView.setText("Available: " + df.format((memAvailable / 1000.0) / 1000.0) + " GB");

        // The used fraction is total minus available, over total: a total of 8,000,000 with
        // 2,000,000 available gives 0.75.
        final Double percentageUsed = (memTotal - memAvailable) / memTotal;

        usageBarFull.measure(0, 0);

        // The nested posts defer the resize until queued layout work has run, so the full bar's
        // measured width is current. With a 400 px full bar and 0.75 used, the elevated bar
        // becomes 300 px wide; a fraction that is not above zero sets the width to 0.
        usageBarFull.post(() -> {
            usageBarElevated.post(() -> {
                final ViewGroup.LayoutParams lpElevated;

                if (percentageUsed > 0) {
                    lpElevated = usageBarElevated.getLayoutParams();
                    lpElevated.width = (int) (usageBarFull.getMeasuredWidth() * percentageUsed);
                } else {
                    lpElevated = usageBarElevated.getLayoutParams();
                    lpElevated.width = 0;
                }

                usageBarElevated.setLayoutParams(lpElevated);
            });
        });
    }
}
