/*
 * Read-only live button that shows a percentage as text and as a progress bar. setPercent sets the
 * text at once and posts the bar update to the view's queue, where it also hides the error text.
 * setError hides the bar, so whichever of the two runs last decides what is visible. Taps on the
 * content are consumed and do nothing.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.liveButtons.LiveButtonsCommandHandler;

import java.text.DecimalFormat;

/**
 * Percent indicator for live buttons.
 */
public class LiveButtonPercent extends LiveButtonAbstract {

    private ProgressBar percentProgress;
    private TextView titleView;
    private TextView percentTextView;
    private View tappableContent;
    private View loadingView;

    /**
     * The pattern "0" prints a whole number with no decimals, e.g. 42.6 becomes "43". It is
     * static, so all instances share one formatter.
     */
    private static DecimalFormat df = new DecimalFormat("0");


    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's and the text's space while the spinner shows.
     */
    @Override
    public void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? VISIBLE : GONE);
        percentProgress.setVisibility(loading ? View.INVISIBLE : VISIBLE);
        percentTextView.setVisibility(loading ? View.INVISIBLE : VISIBLE);
    }

    /**
     * The text is rounded by df while the bar is truncated by the int cast. For example, 42.6
     * shows "43 %" but sets progress 42.
     */
    public void setPercent(double percent) {
        String p = df.format(percent);
        percentTextView.setText( p + " %");
        percentProgress.post(() -> {
            percentProgress.setProgress((int) percent);
            errorView.setVisibility(View.INVISIBLE);
            percentProgress.setVisibility(View.VISIBLE);
        });
    }

    /**
     * The bar is hidden even when text is null and the error is being cleared.
     */
    @Override
    protected void setError(String text, boolean hideAfter) {
        super.setError(text, hideAfter);
        percentProgress.setVisibility(View.INVISIBLE);
    }


    public LiveButtonPercent(Context context, LiveButtonsCommandHandler.ButtonScheme scheme) {
        super(context, scheme);
        setup();
    }

    public LiveButtonPercent(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public LiveButtonPercent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.control_lb_percent_button, null);

        loadingView = view.findViewById(R.id.loadingView);
        percentProgress = view.findViewById(R.id.percentProgress);
        errorView = view.findViewById(R.id.errorView);
        tappableContent = view.findViewById(R.id.tappableContent);
        // Setting a listener makes the content clickable, so taps are consumed here with no
        // effect.
        tappableContent.setOnClickListener(v -> { });
        titleView = view.findViewById(R.id.titleView);
        percentTextView = view.findViewById(R.id.percentTextView);

        addView(view);
    }
}
