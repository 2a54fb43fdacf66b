/*
 * Tap-to-run live button. A tap shows the spinner, runs the action set through setOnTouchAction
 * and logs a tap event. The caller later passes the outcome to setResult. On failure setResult
 * shows a red message, using the response text or a default string, and then briefly shows a fail
 * icon; on success it shows the success icon. Every constructor runs setup, which inflates the
 * layout once and also assigns the shared errorView.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.google.common.base.Strings;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.liveButtons.LiveButtonsCommandHandler;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;

/**
 * A button that triggers a single action
 */
public class LiveButtonAction extends LiveButtonAbstract {

    private DTPTextView titleView;

    private View tappableContent;
    private View loadingView;
    private View resultView;

    private View resultImageSuccess;
    private View resultImageFail;


    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Starting to load hides the previous result icon. Stopping only hides the spinner and leaves
     * resultView as it is.
     */
    @Override
    public void setLoading(boolean loading) {
        if (loading) {
            resultView.setVisibility(View.GONE);
        }
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }


    /**
     * While this is null, taps are ignored: no spinner, no action and no tracking.
     */
    Runnable onTouchAction;

    public LiveButtonAction(Context context, LiveButtonsCommandHandler.ButtonScheme scheme) {
        super(context, scheme);
        setup();
    }


    /**
     * response must not be null. Example: isSuccess false with an empty message shows the default
     * action-failed text in red. The fail icon then fades in and fades out after 3 s.
     */
    public void setResult(LiveButtonsCommandHandler.ButtonScheme.ButtonResponse response){

        if (!response.isSuccess) {
         if (!Strings.isNullOrEmpty(response.message)) {
             flashError(response.message, true);
         } else {
             flashError(getContext().getString(R.string.lb_button_error_action_failed), true);
         }
            flashSuccess(false);
        } else {
            flashSuccess(true);
        }

        setLoading(false);
    }


    /**
     * Makes the resultView container visible so the chosen icon inside it can show, then runs the
     * base class fade-in and fade-out on that icon.
     */
    private void flashSuccess(boolean success) {
        loadingView.setVisibility(View.GONE);
        resultView.setVisibility(View.VISIBLE);
        flashSuccess(success ? resultImageSuccess : resultImageFail);
    }

    public LiveButtonAction(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public LiveButtonAction(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent; it becomes this layout's only child through addView below.
        View view = inflater.inflate(R.layout.control_lb_action_button, null);

        loadingView = view.findViewById(R.id.loadingView);
        errorView = view.findViewById(R.id.errorView);
        titleView = view.findViewById(R.id.titleView);
        tappableContent = view.findViewById(R.id.tappableContent);

        resultImageSuccess = view.findViewById(R.id.resultImageSuccess);
        resultImageFail = view.findViewById(R.id.resultImageFail);
        resultView = view.findViewById(R.id.resultView);

        tappableContent.setOnClickListener(v -> {
            if (onTouchAction != null) {
                setLoading(true);
                onTouchAction.run();
                // getContext() is cast to AbstractRoboActivity, so this button has to be created
                // with such an activity as its context.
                trackButtonEvent((AbstractRoboActivity) getContext(), "button_tapped_type");
            }
        });

        addView(view);
    }

    public void setOnTouchAction(Runnable onTouchAction) {
        this.onTouchAction = onTouchAction;
    }
}
