/*
 * Slider live button that sends one integer value. setup inflates the layout, applies the scheme's
 * min and max to a NegativeSeekBar and wires its listener. Moving the thumb updates the value
 * label. Releasing it passes the in-scale value to the OnSliderChange callback and turns loading
 * on. The caller sends the value and later passes the reply to setResponse, which ends loading and
 * shows the returned value or an error. setValue sets the slider from code and posts the bar
 * update.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.liveButtons.LiveButtonsCommandHandler;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;

/**
 * Slider for adjusting single value
 */
public class LiveButtonSlider extends LiveButtonAbstract {

    private TextView titleView;
    private NegativeSeekBar seekBar;
    private View loadingView;
    private View tappableContent;
    private TextView valueTextView;

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * INVISIBLE keeps the bar's and the label's space while the spinner shows.
     */
    @Override
    public void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? VISIBLE : GONE);
        seekBar.setVisibility(loading ? View.INVISIBLE : VISIBLE);
        valueTextView.setVisibility(loading ? View.INVISIBLE : VISIBLE);
    }

    /**
     * The label shows the value at once. The bar position is set through setInScaleProgress in a
     * posted runnable, which also hides the error text.
     */
    public void setValue(int value) {
        valueTextView.setVisibility(View.VISIBLE);
        valueTextView.setText("" + value);
        seekBar.post(() -> {
            seekBar.setInScaleProgress(value);
            errorView.setVisibility(View.INVISIBLE);
            seekBar.setVisibility(View.VISIBLE);
        });
    }

    @Override
    protected void setError(String text, boolean hideAfter) {
        super.setError(text, hideAfter);
    }


    public LiveButtonSlider(Context context, LiveButtonsCommandHandler.ButtonScheme scheme) {
        super(context, scheme);
        setup();
    }

    public LiveButtonSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public LiveButtonSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }


    private void setup() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.control_lb_slider, null);

        loadingView = view.findViewById(R.id.loadingView);
        seekBar = view.findViewById(R.id.seekBar);
        errorView = view.findViewById(R.id.errorView);
        tappableContent = view.findViewById(R.id.tappableContent);
        tappableContent.setOnClickListener(v -> { });
        titleView = view.findViewById(R.id.titleView);
        valueTextView = view.findViewById(R.id.valueTextView);

        addView(view);

        // With the AttributeSet constructors scheme is null and no range is applied. If either
        // bound is missing, the error is shown with hideAfter false, so it stays until something
        // hides it.
        if (scheme != null) {
            if (scheme.getMax() != null && scheme.getMin() != null) {
                seekBar.setMax(scheme.getMax());
                seekBar.setMin(scheme.getMin());
            } else {
                flashError(getContext().getString(R.string.lb_button_error_maxmin_missing), false);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.e("","");
                valueTextView.setVisibility(View.VISIBLE);
                // Runs for both user drags and changes made in code, so the label follows every
                // progress change.
                valueTextView.setText("" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("","");
                // The callback receives getInScaleProgress() rather than the raw progress
                // argument. Loading is turned on even when no callback is set, and stays on until
                // setResponse or setLoading(false).
                if (onChangeAction != null) {
                    onChangeAction.onChanged(((NegativeSeekBar) seekBar).getInScaleProgress());
                }
                setLoading(true);
            }
        });

    }


    /**
     * Receives the slider's in-scale value once the user releases the thumb.
     */
    public interface OnSliderChange {
        void onChanged(int value);
    }

    private OnSliderChange onChangeAction;

    public void setOnChangeAction(OnSliderChange onChangeAction) {
        this.onChangeAction = onChangeAction;
    }

    /**
     * A success with a null value only ends loading. A null response logs a wrong-format event and
     * shows an error; flashError also ends loading. response.value is converted with intValue
     * before it is shown.
     */
    public void setResponse(LiveButtonsCommandHandler.ButtonScheme.ButtonResponse response, AbstractRoboActivity context) {


        if (response != null) {
            setLoading(false);
            if (response.isSuccess && response.value != null) {
                setValue(response.value.intValue());
            }

            if (!response.isSuccess && !Strings.isNullOrEmpty(response.message)) {
                flashError(response.message, true);
            }
        } else {
            trackButtonEvent(context, "button_wrong_response_format_error");
            flashError(getContext().getString(R.string.lb_error_wrong_output), true);
        }
    }
}
