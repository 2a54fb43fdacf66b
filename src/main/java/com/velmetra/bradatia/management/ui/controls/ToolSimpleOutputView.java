/*
 * Shows a tool's title and text output, with a progress indicator that stays visible until
 * onFinished is called. Constructors inflate control_tool_simple_output into this view and cache
 * its children. Afterwards callers set the title, replace the output text and mark the run
 * finished.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmetra.bradatia.management.R;

public class ToolSimpleOutputView extends LinearLayout {
    private TextView titleView;
    private TextView contentView;
    private View progressView;
    private View separator;

    public ToolSimpleOutputView(Context context) {
        super(context);
        prepareViews();
    }

    public ToolSimpleOutputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        prepareViews();
    }

    public ToolSimpleOutputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        prepareViews();
    }

    public void setTitle(String text) {
        titleView.setText(text);
    }

    public void setSeparatorVisible(boolean visible) {
        // INVISIBLE keeps the separator's space, so toggling it never changes the row height.
        separator.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void onFinished() {
        // INVISIBLE also keeps the indicator's space, so the layout does not shift when a run
        // ends.
        progressView.setVisibility(INVISIBLE);
    }

    /**
     * Replaces the entire displayed text, so nothing is appended to earlier output.
     */
    public void updateOutput(String text) {
        contentView.setText(text);
    }

    private void prepareViews() {
        inflate(getContext(), R.layout.control_tool_simple_output, this);

        titleView = findViewById(R.id.titleView);
        contentView = findViewById(R.id.contentView);
        progressView = findViewById(R.id.progressView);
        separator = findViewById(R.id.separator);
    }
}
