/*
 * Shows one disk from a line of space-separated columns: the first token becomes the name, the
 * second and third the total and used sizes, and the fifth, a percentage, sets how wide the usage
 * bar is drawn against the full bar.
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

public class DUDiskControl extends LinearLayout {

    private TextView diskNameView, diskFormatView, diskUsageView;
    private View usageBarFull, usageBarElevated;

    public DUDiskControl(Context context)
    {
        super(context);

        init(context);
    }

    public DUDiskControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init(context);
    }

    public DUDiskControl(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.control_du_disk, null);
        addView(v);

        diskNameView   = v.findViewById(R.id.diskNameView);
        diskFormatView = v.findViewById(R.id.diskFormatView);
        diskUsageView  = v.findViewById(R.id.diskUsageView);
        usageBarFull   = v.findViewById(R.id.usageBarFull);
        usageBarElevated = v.findViewById(R.id.usageBarElevated);
    }

    public void setOutputLine(String line) {

        // A line of only whitespace splits into no tokens, leaving the name blank; leading spaces
        // give an empty first token and shift every column by one.
        String[] tokens = line.split("\\s+");

        if (tokens.length > 0) {
            diskNameView.setText(tokens[0]);
        }
        else
            diskNameView.setText("");

        diskFormatView.setText("");

        // Four tokens are needed though only the second and third are shown: "disk0 100G 40G 60G
        // 40%" shows "Used 40G of 100G".
        if (tokens.length > 3) {
            String total = tokens[1];
            String used = tokens[2];

            diskUsageView.setText("Used " + used + " of " + total);
        }
        else
            diskUsageView.setText("");

        // A missing or unparsable percentage counts as 0, which empties the bar.
        Double usage = null;
        if (tokens.length > 4) {
            String percentText = tokens[4].replace("%", "");
            try {
                usage = Double.parseDouble(percentText);
            }
            catch(NumberFormatException e) {

            }
        }

        if (usage == null)
            usage = 0.0;

        usageBarFull.measure(0,0);

        // The lambda needs an effectively final copy.
        Double finalUsage = usage;
        // Posting waits for layout so the full bar's measured width is real; a width of 300 at 40%
        // gives 120 px.
        usageBarFull.post(() -> {
            usageBarElevated.post(() -> {
                if (finalUsage > 0) {
                    final ViewGroup.LayoutParams lp = usageBarElevated.getLayoutParams();
                    lp.width = (int)(usageBarFull.getMeasuredWidth() * (finalUsage / 100.0));
                    usageBarElevated.setLayoutParams(lp);
                }
                else {
                    final ViewGroup.LayoutParams lp = usageBarElevated.getLayoutParams();
                    lp.width = 0;
                    usageBarElevated.setLayoutParams(lp);
                }
            });
        });
    }
}
