/*
 * A five-key directional pad (up, down, left, right, enter) that reports presses and releases to
 * one listener and swaps each key to pressed artwork while it is held. Every touchable view is
 * tagged with its KeypadAction and shares one touch listener, which reads the tag to learn which
 * key was hit. Up, down and enter are drawn from a left cap, a right cap and a fill view under a
 * touchable wrapper. Left and right are single images that take touches themselves. Touches are
 * always consumed, but with no listener set nothing is reported and no artwork changes.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velmetra.bradatia.management.R;

public class KeypadControl extends LinearLayout {

    /**
     * onKeyPress fires on ACTION_DOWN and onKeyRelease on ACTION_UP or ACTION_CANCEL. A press is
     * therefore followed by a release for the same action even when the system cancels the
     * gesture, as long as a listener is set at both points.
     */
    public interface KeypadListener {
        void onKeyPress(KeypadAction action);
        void onKeyRelease(KeypadAction action);
    }

    /**
     * Each action carries a lowercase command string matching its name, which getCommand returns.
     */
    public enum KeypadAction {
        UP("up"),
        DOWN("down"),
        LEFT("left"),
        RIGHT("right"),
        ENTER("enter");

        String command;
        KeypadAction(String command) { this.command = command; }
        public String getCommand() {
            return command;
        }
    }

    private View keypadTopWrapper;
    private ImageView keypadTopLeft;
    private ImageView keypadTopRight;
    private View keypadTopFill;

    private View keypadBottomWrapper;
    private ImageView keypadBottomLeft;
    private ImageView keypadBottomRight;
    private View keypadBottomFill;

    private ImageView keypadLeft;
    private ImageView keypadRight;

    private View keypadEnterWrapper;
    private ImageView keypadEnterLeft;
    private View keypadEnterFill;
    private ImageView keypadEnterRight;
    private KeypadListener listener;

    /**
     * Called from every constructor, so the views and touch handling are ready as soon as the
     * control exists.
     */
    private void prepareViews() {
        inflate(getContext(), R.layout.control_lb_keypad_handler, this);

        keypadTopWrapper = findViewById(R.id.keypadTopWrapper);
        keypadTopLeft = findViewById(R.id.keypadTopLeft);
        keypadTopRight = findViewById(R.id.keypadTopRight);
        keypadTopFill = findViewById(R.id.keypadTopFill);

        keypadBottomWrapper = findViewById(R.id.keypadBottomWrapper);
        keypadBottomLeft = findViewById(R.id.keypadBottomLeft);
        keypadBottomRight = findViewById(R.id.keypadBottomRight);
        keypadBottomFill = findViewById(R.id.keypadBottomFill);

        keypadLeft = findViewById(R.id.keypadLeft);
        keypadRight = findViewById(R.id.keypadRight);

        keypadEnterWrapper = findViewById(R.id.keypadEnterWrapper);
        keypadEnterLeft = findViewById(R.id.keypadEnterLeft);
        keypadEnterFill = findViewById(R.id.keypadEnterFill);
        keypadEnterRight = findViewById(R.id.keypadEnterRight);

        // The tag on the touched view identifies the key, which lets one listener serve all five
        // views.
        View.OnTouchListener touchListener = (view, motionEvent) -> {
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        // The listener check also guards the artwork change, so with no listener a
                        // key never shows its pressed state.
                        if (listener != null) {
                            listener.onKeyPress((KeypadAction) view.getTag());
                            updateButtonBackground(view, true);
                        }
                        // Returning true on ACTION_DOWN is what lets this view receive the later
                        // UP or CANCEL events of the same gesture.
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (listener != null) {
                            listener.onKeyRelease((KeypadAction) view.getTag());
                            updateButtonBackground(view, false);
                        }
                        return true;
                    // Other events, such as moves, are not handled and return false.
                    default:
                        break;
                }
                return false;
            };
        // Every touch-enabled view needs a KeypadAction tag, because both the touch listener and
        // updateButtonBackground read the action from it.
        keypadTopWrapper.setTag(KeypadAction.UP);
        keypadTopWrapper.setOnTouchListener(touchListener);

        keypadBottomWrapper.setTag(KeypadAction.DOWN);
        keypadBottomWrapper.setOnTouchListener(touchListener);

        keypadLeft.setTag(KeypadAction.LEFT);
        keypadLeft.setOnTouchListener(touchListener);

        // Like up and down, enter takes touches on its wrapper so the caps and the fill react as
        // one key.
        keypadEnterWrapper.setTag(KeypadAction.ENTER);
        keypadEnterWrapper.setOnTouchListener(touchListener);

        keypadRight.setTag(KeypadAction.RIGHT);
        keypadRight.setOnTouchListener(touchListener);

    }

    public KeypadControl(Context context) {
        super(context);
        prepareViews();
    }

    public KeypadControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        prepareViews();
    }

    public KeypadControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        prepareViews();
    }

    /**
     * The listener may be replaced or set to null at any time. A release that arrives after a swap
     * goes to the new listener.
     */
    public void setListener(KeypadListener listener) {
        this.listener = listener;
    }

    /**
     * Picks the views to redraw from the tag's action. For example, pressing UP sets
     * keypad_up_pressed_l and keypad_up_pressed_r and the fill colour "#1c4567", and releasing
     * restores keypad_up_l, keypad_up_r and "#1e78c1". Left and right only swap their single
     * image.
     */
    private void updateButtonBackground(View buttonView, boolean pressed) {
        final KeypadAction action = (KeypadAction) buttonView.getTag();
        if (action.equals(KeypadAction.UP)) {
            keypadTopLeft.setImageResource(pressed ? R.drawable.keypad_up_pressed_l : R.drawable.keypad_up_l);
            keypadTopRight.setImageResource(pressed ? R.drawable.keypad_up_pressed_r : R.drawable.keypad_up_r);
            keypadTopFill.setBackgroundColor(Color.parseColor(pressed ? "#1c4567" : "#1e78c1"));
        } else if (action.equals(KeypadAction.DOWN)) {
            keypadBottomLeft.setImageResource(pressed ? R.drawable.keypad_bottom_pressed_l : R.drawable.keypad_bottom_l);
            keypadBottomRight.setImageResource(pressed ? R.drawable.keypad_bottom_pressed_r : R.drawable.keypad_bottom_r);
            keypadBottomFill.setBackgroundColor(Color.parseColor(pressed ? "#1c4567" : "#1e78c1"));
        } else if (action.equals(KeypadAction.LEFT)) {
            keypadLeft.setImageResource(pressed ? R.drawable.keypad_left_pressed : R.drawable.keypad_left);
        } else if (action.equals(KeypadAction.RIGHT)) {
            keypadRight.setImageResource(pressed ? R.drawable.keypad_right_pressed : R.drawable.keypad_right);
        } else if (action.equals(KeypadAction.ENTER)) {
            keypadEnterLeft.setImageResource(pressed ? R.drawable.keypad_enter_pressed_l : R.drawable.keypad_enter_l);
            keypadEnterRight.setImageResource(pressed ? R.drawable.keypad_enter_pressed_r : R.drawable.keypad_enter_r);
            keypadEnterFill.setBackgroundColor(Color.parseColor(pressed ? "#1c4567" : "#1e78c1"));
        }
    }
}
