/*
 * Keypad live button that keeps sending a key's command while the key is held. KeypadControl
 * reports presses and releases to this class. A press stores the key in pulsingKey and runs
 * pulseAction at once. pulseAction writes a command built from the scheme and the key to the port
 * handler, then re-posts itself on the main looper every 500 ms until a release clears the key.
 * Key presses read scheme, so they need the scheme constructor. Replies arrive through setResult,
 * which reports only failures and then ends loading.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.google.common.base.Strings;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.liveButtons.LiveButtonsCommandHandler;

/**
 * Keypad remote control button
 */
public class LiveButtonKeypad extends LiveButtonAbstract implements KeypadControl.KeypadListener {

    private DTPTextView titleView;

    private View loadingView;
    private KeypadControl keypadControl;

    private KeypadControl.KeypadAction pulsingKey;

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * The spinner and the keypad are never shown together. setup calls this with false so the
     * keypad is visible first.
     */
    @Override
    public void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? VISIBLE : GONE);
        keypadControl.setVisibility(loading ? GONE : VISIBLE);
    }


    public LiveButtonKeypad(Context context, LiveButtonsCommandHandler.ButtonScheme scheme) {
        super(context, scheme);
        setup();
    }


    /**
     * On success nothing changes on screen except that loading ends.
     */
    public void setResult(LiveButtonsCommandHandler.ButtonScheme.ButtonResponse response) {
        if (!response.isSuccess) {
            if (!Strings.isNullOrEmpty(response.message)) {
                flashError(response.message, true);
            } else {
                flashError(getContext().getString(R.string.lb_button_error_action_failed), true);
            }
        }
        setLoading(false);
    }

    public LiveButtonKeypad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public LiveButtonKeypad(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }


    private void setup() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.control_lb_keypad, null);

        loadingView = view.findViewById(R.id.loadingView);
        errorView = view.findViewById(R.id.errorView);
        titleView = view.findViewById(R.id.titleView);
        keypadControl = view.findViewById(R.id.keypadControl);
        // Routes onKeyPress and onKeyRelease from the keypad to this view.
        keypadControl.setListener(this);
        setLoading(false);

        addView(view);
    }

    private Handler pulseHandler = new Handler(Looper.getMainLooper());

    // Repeats the key command every 500 ms while the key is held down
    private Runnable pulseAction = new Runnable() {
        @Override
        public void run() {
            // Release clears pulsingKey and drops the scheduled tick, so the repetition stops.
            if (pulsingKey == null) {
                return;
            }

            // Example: with a pwdDo value P and a key command UP, this builds `. P "UP" \n`. The
            // command is stored before refresh is called.
            String command = ". " + scheme.getPwdDo() + " \"" + pulsingKey.getCommand() + "\" \n";
            scheme.getPortHandler().setCommand(command);
            scheme.getPortHandler().refresh();
            pulseHandler.postDelayed(this, 500);
        }
    };


    @Override
    public void onKeyPress(KeypadControl.KeypadAction key) {
        // Removes any tick left from an earlier key, so pressing a new key without a release does
        // not start a second repeat chain. The first send runs at once instead of after 500 ms.
        pulseHandler.removeCallbacks(pulseAction);
        pulsingKey = key;
        pulseAction.run();
        // Turned on after the first command of the press has been sent.
        scheme.getPortHandler().setStartCatching(true);
    }

    @Override
    public void onKeyRelease(KeypadControl.KeypadAction key) {
        // Clearing the key first means a tick that is already running returns before it re-posts
        // itself.
        pulsingKey = null;
        pulseHandler.removeCallbacks(pulseAction);
    }
}
