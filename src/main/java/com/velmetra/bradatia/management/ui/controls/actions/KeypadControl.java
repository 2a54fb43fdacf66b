/*
 * Builds a five-button directional keypad from an inflated layout and reports presses and releases
 * to one listener. initViews tags each touch target with its KeypadDirection and routes all of
 * them to one onTouch handler. That handler forwards the tag to the listener and then calls
 * updateButtonState, which swaps the button's images and fill color. Nothing is reported or
 * redrawn until setListener has supplied a listener.
 */
package com.velmetra.bradatia.management.ui.controls.actions;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velmetra.bradatia.management.R;

public class KeypadControl extends LinearLayout {

    private View upWrapper;
    private ImageView upLeftImage;
    private ImageView upRightImage;
    private View upFill;
    private View downWrapper;
    private ImageView downLeftImage;
    private ImageView downRightImage;
    private View downFill;
    private ImageView leftImage;
    private ImageView rightImage;
    private View enterWrapper;
    private ImageView enterLeftImage;
    private View enterFill;
    private ImageView enterRightImage;
    private KeypadListener listener;

    /**
     * Each direction carries a lowercase string returned by getValue; ENTER, for example, gives
     * "enter".
     */
    public enum KeypadDirection {
        UP("up"),
        DOWN("down"),
        LEFT("left"),
        RIGHT("right"),
        ENTER("enter");

        /**
         * Set only by the constructor and read through getValue.
         */
        String value;

        KeypadDirection(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public interface KeypadListener {
        void onPress(KeypadDirection direction);
        void onRelease(KeypadDirection direction);
    }

    /**
     * The only constructor takes an AttributeSet, the form used by layout inflation; child views
     * are looked up as soon as super returns.
     */
    public KeypadControl(final Context context, final AttributeSet attributes) {
        super(context, attributes);
    
        initViews();
    }

    /**
     * DOWN and UP are consumed even without a listener, so the view keeps receiving the gesture;
     * a cancelled gesture ends like UP. Without a listener, though, neither a callback nor a visual
     * change happens. Every other action returns false.
     */
    private boolean onTouch(final View view, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onPress((KeypadDirection) view.getTag());
                    updateButtonState(view, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onRelease((KeypadDirection) view.getTag());
                    updateButtonState(view, false);
                }
                return true;
            default:
                return false;
        }
    }

    private void initViews() {
        // Inflating with this as root attaches the layout's children to this LinearLayout, so the
        // findViewById calls below search them.
        inflate(getContext(), R.layout.control_lb_keypad_handler, this);

        // UP, DOWN and ENTER are each drawn from a left image, a right image and a fill view
        // inside a wrapper, and the wrapper takes the touch. LEFT and RIGHT are single images that
        // take the touch themselves.
        upWrapper = this.findViewById(R.id.keypadTopWrapper);
        upLeftImage = this.findViewById(R.id.keypadTopLeft);
        upRightImage = this.findViewById(R.id.keypadTopRight);
        upFill = this.findViewById(R.id.keypadTopFill);

        downWrapper = this.findViewById(R.id.keypadBottomWrapper);
        downLeftImage = this.findViewById(R.id.keypadBottomLeft);
        downRightImage = this.findViewById(R.id.keypadBottomRight);
        downFill = this.findViewById(R.id.keypadBottomFill);

        leftImage = this.findViewById(R.id.keypadLeft);
        rightImage = this.findViewById(R.id.keypadRight);

        enterWrapper = this.findViewById(R.id.keypadEnterWrapper);
        enterLeftImage = this.findViewById(R.id.keypadEnterLeft);
        enterFill = this.findViewById(R.id.keypadEnterFill);
        enterRightImage = this.findViewById(R.id.keypadEnterRight);

        // One shared listener serves all five targets; the tag set on each view tells onTouch and
        // updateButtonState which button fired.
        final View.OnTouchListener onTouchListener = (view, event) -> {
            return onTouch(view, event);
        };

        upWrapper.setTag(KeypadDirection.UP);
        upWrapper.setOnTouchListener(onTouchListener);
        downWrapper.setTag(KeypadDirection.DOWN);
        downWrapper.setOnTouchListener(onTouchListener);
        leftImage.setTag(KeypadDirection.LEFT);
        leftImage.setOnTouchListener(onTouchListener);
        enterWrapper.setTag(KeypadDirection.ENTER);
        enterWrapper.setOnTouchListener(onTouchListener);
        rightImage.setTag(KeypadDirection.RIGHT);
        rightImage.setOnTouchListener(onTouchListener);
    }

    private void updateButtonState(final View view, final boolean isPressed) {
        // Expects the view to carry a KeypadDirection tag, which only the five views tagged in
        // initViews have.
        KeypadDirection direction = (KeypadDirection) view.getTag();

        // Composite buttons swap both end images and recolor the fill, all to pressed or all to
        // released; LEFT and RIGHT swap only their one image.
        if (direction.equals(KeypadDirection.UP)) {
            upLeftImage.setImageResource(isPressed ? R.drawable.keypad_up_pressed_l : R.drawable.keypad_up_l);
            upRightImage.setImageResource(isPressed ? R.drawable.keypad_up_pressed_r : R.drawable.keypad_up_r);
            // The first color is used while pressed and the second on release, the same pair for
            // the UP, DOWN and ENTER fills.
            upFill.setBackgroundColor(Color.parseColor(isPressed ? "#1c4567" : "#1e78c1"));
        } else if (direction.equals(KeypadDirection.DOWN)) {
            downLeftImage.setImageResource(isPressed ? R.drawable.keypad_bottom_pressed_l : R.drawable.keypad_bottom_l);
            downRightImage.setImageResource(isPressed ? R.drawable.keypad_bottom_pressed_r : R.drawable.keypad_bottom_r);
            downFill.setBackgroundColor(Color.parseColor(isPressed ? "#1c4567" : "#1e78c1"));
        } else if (direction.equals(KeypadDirection.LEFT)) {
            leftImage.setImageResource(isPressed ? R.drawable.keypad_left_pressed : R.drawable.keypad_left);
        } else if (direction.equals(KeypadDirection.RIGHT)) {
            rightImage.setImageResource(isPressed ? R.drawable.keypad_right_pressed : R.drawable.keypad_right);
        } else if (direction.equals(KeypadDirection.ENTER)) {
            enterLeftImage.setImageResource(isPressed ? R.drawable.keypad_enter_pressed_l : R.drawable.keypad_enter_l);
            enterRightImage.setImageResource(isPressed ? R.drawable.keypad_enter_pressed_r : R.drawable.keypad_enter_r);
            enterFill.setBackgroundColor(Color.parseColor(isPressed ? "#1c4567" : "#1e78c1"));
        }
    }

    /**
     * The release goes to whichever listener is set at that moment, so replacing it mid-press
     * sends onRelease to the new one. Setting null stops both callbacks and visual changes.
     */
    public void setListener(KeypadListener listener) {
        this.listener = listener;
    }
}
