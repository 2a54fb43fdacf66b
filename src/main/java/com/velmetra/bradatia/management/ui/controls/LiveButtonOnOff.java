/*
 * On/off switch live button. A tap anywhere on the content forwards a click to the switch. The
 * change listener set by setOnSwitch records the new state; for user changes it also runs the
 * action, hides the error text and logs a tap. setOn changes the switch from code with isSwitching
 * set, so that change does not run the action. getSwitchState returns the last checked value the
 * listener saw, including values set from code.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.liveButtons.LiveButtonsCommandHandler;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;

/**
 * ON/OFF switch live button
 */
public class LiveButtonOnOff extends LiveButtonAbstract {
    private TextView titleView;
    private View loadingView;
    private Switch switchView;

    private View switchViewWrapper;

    private View tappableContent;

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * The spinner and the switch wrapper are never shown together.
     */
    @Override
    public void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? VISIBLE : GONE);
        switchViewWrapper.setVisibility(loading ? GONE : VISIBLE);
    }

    /**
     * True only while setOn runs; the listener reads it to tell changes made in code from user
     * taps.
     */
    private boolean isSwitching;
    Runnable switchAction;

    private boolean switchState;


    /**
     * CompoundButton.setChecked calls the listener synchronously and only when the value changes,
     * so switchState is updated here while the action is skipped. This also ends the loading state
     * by showing the switch and hiding the spinner.
     */
    public void setOn(boolean on){
        isSwitching = true;
        switchView.setChecked(on);
        switchViewWrapper.setVisibility(VISIBLE);
        loadingView.setVisibility(GONE);
        isSwitching = false;
    }

    public LiveButtonOnOff(Context context, LiveButtonsCommandHandler.ButtonScheme scheme) {
        super(context, scheme);
        setup();
    }

    public LiveButtonOnOff(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public LiveButtonOnOff(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();

    }

    private void setup() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.control_lb_onoff_button, null);
        // Full width with weight 1, so the inflated row fills the space inside this LinearLayout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1F);
        view.setLayoutParams(params);

        loadingView = view.findViewById(R.id.loadingView);
        switchView = view.findViewById(R.id.switchView);
        errorView = view.findViewById(R.id.errorView);
        switchViewWrapper = view.findViewById(R.id.switchViewWrapper);
        titleView = view.findViewById(R.id.titleView);
        tappableContent = view.findViewById(R.id.tappableContent);
        tappableContent.setOnClickListener(v -> {
            switchView.performClick();
        });

        addView(view);
    }

    /**
     * Until this is called, switch changes run nothing. Each call replaces the listener with one
     * that runs the newly given action.
     */
    public void setOnSwitch(Runnable action) {
        switchAction = action;
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            switchState = isChecked;
            if (isSwitching) return;
            action.run();
            errorView.setVisibility(View.INVISIBLE);
            // getContext() must be an AbstractRoboActivity for this cast.
            trackButtonEvent((AbstractRoboActivity) getContext(), "button_tapped_type");
        });
    }

    public boolean getSwitchState() {
      return switchState;
    }
}
