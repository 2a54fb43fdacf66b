/*
 * Draws a horizontal bar whose filled part is a fraction of this view's width, with an optional
 * caption. setData stores the fraction, caption and colour, and fillViews applies them only after
 * onLayout has recorded a width. Data set earlier is kept and drawn on the first layout that
 * changes the bounds. A null usage hides the whole control.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.velmetra.bradatia.management.R;

public class UsageBar extends LinearLayout {
    private Double usage;
    private String usedText;

    private View rootView;
    private TextView usageTextView;
    private View usageFillBar;

    /**
     * Null until the first layout that changes the bounds, and fillViews does nothing while it is
     * null.
     */
    private Integer measuredWidth;
    private boolean viewInflated;

    public UsageBar(Context context) {
        super(context);
        inflateSelf();
    }

    public UsageBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateSelf();
    }

    public UsageBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateSelf();
    }

    private void inflateSelf() {
        // Inflating with a null parent drops the layout root's own layout attributes, so the root
        // is added with this LinearLayout's default parameters.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.control_usage, null);
        usageTextView = rootView.findViewById(R.id.usageInfoView);
        usageFillBar = rootView.findViewById(R.id.usageInfoFillBar);

        addView(rootView);
        viewInflated = true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The width is re-read only when the bounds change, which then resizes the fill to match.
        if (changed) {
            measuredWidth = r - l;
            fillViews();
        }
    }

    public void setData(Double usage, String usedText, Integer fillBarColor) {
        this.usage = usage;
        this.usedText = usedText;
        if (fillBarColor != null) {
            this.usageFillBar.setBackgroundColor(fillBarColor);
        }
        fillViews();
    }

    public void fillViews() {
        if (isInEditMode()) {
            return;
        }

        if (viewInflated && measuredWidth != null) {
            // Null usage hides the entire control. A later setData with a value shows it again,
            // because the width is already known.
            if (usage == null) {
                setVisibility(GONE);
                return;
            }

            setVisibility(VISIBLE);

            if (!Strings.isNullOrEmpty(usedText)) {
                usageTextView.setText(usedText);
                usageTextView.setVisibility(VISIBLE);
            } else {
                usageTextView.setVisibility(GONE);
            }

            usageFillBar.measure(0, 0);
            // Width times fraction, truncated by the cast below. For example, 400 px and 0.3333
            // give 133.32, so the fill is drawn 133 px wide at its existing height.
            double filledWidth = measuredWidth * usage;
            int measuredHeight = usageFillBar.getLayoutParams().height;

            usageFillBar.setLayoutParams(new FrameLayout.LayoutParams((int) filledWidth, measuredHeight));
        }
    }
}
