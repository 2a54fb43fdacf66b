/*
 * Seek bar whose range can start below zero. It keeps the requested bounds in minimumValue and
 * maximumValue and runs the underlying bar from 0 to their difference. Progress is shifted by
 * minimumValue both ways: through getInScaleProgress and setInScaleProgress, and through an
 * internal listener that forwards shifted values to the listener the caller set.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

public class NegativeSeekBar extends AppCompatSeekBar {

    // No initializers: the super constructor already stores the layout's bounds through the
    // overrides below, and an initializer would run after it and wipe them.
    protected int minimumValue;
    protected int maximumValue;
    protected OnSeekBarChangeListener listener;

    public NegativeSeekBar(Context context) {
        super(context);

        setUpInternalListener();
    }

    public NegativeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        setUpInternalListener();
    }

    public NegativeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setUpInternalListener();
    }

    @Override
    public void setMin(int min) {
        // The underlying progress is not moved, so changing the minimum shifts the in-scale value
        // of the current position.
        minimumValue = min;

        // Only the span is passed on; super.setMin is never called. Either bound can be set first,
        // since each setter uses the other's stored value: setMax(50) followed by setMin(-50)
        // yields a span of 100.
        super.setMax(maximumValue - min);
    }

    @Override
    public void setMax(int max) {
        maximumValue = max;

        super.setMax(max - minimumValue);
    }

    public int getInScaleProgress() {
        // With a minimum of -50, underlying progress 30 reads as -20, and setInScaleProgress(-20)
        // stores 30.
        return getProgress() + minimumValue;
    }

    public void setInScaleProgress(int progress) {
        setProgress(progress - minimumValue);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        // The listener is stored rather than registered, so the internal listener wraps it and it
        // receives in-scale progress.
        this.listener = listener;
    }

    private void setUpInternalListener() {
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    listener.onProgressChanged(seekBar, minimumValue + progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStopTrackingTouch(seekBar);
            }
        });
    }
}
