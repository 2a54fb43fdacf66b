/*
 * Live button variant that shows a title, a loading indicator and a text value taken from a
 * command response. Each constructor inflates the same layout and wires its views in setup, so the
 * views exist before any setter runs. Callers turn loading on, then pass the response to
 * setResult. setResult either fills the value view or flashes an error through the inherited
 * flashError, and in every case ends by clearing the loading state.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.liveButtons.LiveButtonsCommandHandler;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;

public class LiveButtonTextfield extends LiveButtonAbstract {

    private View loadingView;
    private DTPTextView titleView;
    private TextView valueView;
    private View tappableContent;

    public LiveButtonTextfield(Context context, LiveButtonsCommandHandler.ButtonScheme scheme) {
        super(context, scheme);
        setup();
    }

    public LiveButtonTextfield(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public LiveButtonTextfield(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void setLoading(boolean isLoading) {
        // The value is hidden only when loading starts. Turning loading off leaves it hidden, and
        // only a successful setResult makes it visible again.
        if (isLoading) valueView.setVisibility(GONE);

        loadingView.setVisibility(isLoading ? VISIBLE : GONE);
    }

    public void setResult(LiveButtonsCommandHandler.ButtonScheme.ButtonResponse result, AbstractRoboActivity activity) {
        if (result != null) {
            if (result.isSuccess == false) {
                if (!Strings.isNullOrEmpty(result.message)) {
                    flashError(result.message, true);
                } else {
                    flashError(getContext().getString(R.string.lb_button_error_action_failed), true);
                }
            }  else {
                valueView.setVisibility(VISIBLE);
                // Cleared first so that a success with an empty or null message shows a blank
                // value instead of the previous result's text.
                valueView.setText("");

                if (!Strings.isNullOrEmpty(result.message)) {
                    valueView.setText(result.message);
                }
            }
        } else {
            // A null response counts as a malformed reply: it is tracked under its own event name
            // and shown as the wrong-output error.
            trackButtonEvent(activity, "button_wrong_response_format_error");
            flashError(getContext().getString(R.string.lb_error_wrong_output), true);
        }

        setLoading(false);
    }

    private void setup() {
        final View root = LayoutInflater.from(getContext()).inflate(R.layout.control_lb_textfield, null);
        loadingView = root.findViewById(R.id.loadingView);
        // errorView is not declared in this class; it is a field of LiveButtonAbstract, filled
        // here from this layout.
        errorView = root.findViewById(R.id.errorView);
        titleView = root.findViewById(R.id.titleView);
        tappableContent = root.findViewById(R.id.tappableContent);
        valueView = root.findViewById(R.id.valueView);

        tappableContent.setOnClickListener((v) -> {
            // The cast requires the view to be created with an AbstractRoboActivity as its
            // context; any other context throws ClassCastException on tap.
            trackButtonEvent((AbstractRoboActivity) getContext(), "button_tapped_type");
        });

        addView(root);
    }
}
