/*
 * Base view for the live-button controls. It holds the button scheme and a shared error/message
 * text view, and builds the feedback animations on that view. Each subclass must assign errorView
 * in its own setup and override setLoading to swap its spinner and content. flashError turns
 * loading off before showing red text, while flashMessage shows black text and leaves loading as
 * it is. setError keeps at most one pending auto-hide in pendingErrorHide, so a newer message
 * cancels the fade of an older one.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.core.common.ViewUtils;
import com.velmetra.bradatia.management.liveButtons.LiveButtonsCommandHandler;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;
import com.velmetra.bradatia.management.utils.FirebaseHandler;

/**
 * Common functionality for all button types.
 */
public class LiveButtonAbstract extends LinearLayout {

    /**
     * Null when the view is built through an AttributeSet constructor; trackButtonEvent then logs
     * nothing.
     */
    protected LiveButtonsCommandHandler.ButtonScheme scheme;
    protected DTPTextView errorView;
    private Runnable pendingErrorHide;

    public LiveButtonAbstract(Context context, LiveButtonsCommandHandler.ButtonScheme scheme) {
        super(context);
        this.scheme = scheme;
    }

    public LiveButtonAbstract(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LiveButtonAbstract(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Does nothing by default; subclasses override it to switch between their loading indicator
     * and their content.
     */
    public void setLoading(boolean loading) {

    }

    /**
     * The event name is the Bundle key and the scheme type's name is its value, e.g.
     * "button_tapped_type" mapped to the type name. Nothing is sent when the scheme or its type is
     * null.
     */
    public void trackButtonEvent(AbstractRoboActivity context, String eventType) {
        if (scheme != null && scheme.getType() != null) {
            Bundle b = new Bundle();
            b.putString(eventType, scheme.getType().name);
            FirebaseHandler.getInstance(context).trackEvent(b);
        }
    }

    /**
     * errorView is assigned in each subclass's setup, so these flash methods depend on that setup
     * having run.
     */
    public void flashMessage(String message, boolean hideAfter) {
        errorView.setTextColor(Color.BLACK);
        setError(message, hideAfter);
    }

    public void flashError(String message, boolean hideAfter) {
        setLoading(false);
        errorView.setTextColor(Color.RED);
        setError(message, hideAfter);
    }

    /**
     * The view is made opaque and fades in over 300 ms. After 3 s it fades out and is left
     * INVISIBLE, so its layout space is kept.
     */
    protected void flashSuccess(View view) {
        setLoading(false);
        view.setVisibility(View.VISIBLE);
        view.setAlpha(1);

        ViewUtils.applyFadeAnimation(true, view, 300, () -> { }, 0.0f);
        view.postDelayed(() -> ViewUtils.applyFadeAnimation(false, view, 300, () -> {
                    view.setVisibility(View.INVISIBLE);
        }, 0.0f), 3000);
    }

    /**
     * Null text hides the error at once. Otherwise the text blinks 3 times at 250 ms, and a fade
     * still pending from an earlier message is dropped.
     */
    protected void setError(String text, boolean hideAfter) {
        if (text != null) {
            // Drops the fade-out scheduled by an earlier message, so a short-lived old timer
            // cannot hide this new text early.
            errorView.removeCallbacks(pendingErrorHide);
            errorView.setVisibility(View.VISIBLE);
            errorView.setAlpha(1);
            errorView.setText(text);
            ViewUtils.applyBlinkAnimation(3, errorView, 250, null);

            if (hideAfter) {
                // The runnable is stored so the next call can cancel it. After the fade, alpha is
                // reset to 1 so the next message starts fully visible.
                errorView.postDelayed(pendingErrorHide = () -> ViewUtils.applyFadeAnimation(false, errorView, 250, () -> {
                    errorView.setVisibility(View.INVISIBLE);
                    errorView.setAlpha(1);
                }, 0.0f), 3000);
            }

        } else {
            errorView.setVisibility(View.INVISIBLE);
        }
    }

    private void flashText(String text) {
        errorView.setText(text);
        errorView.setVisibility(View.VISIBLE);
        ViewUtils.applyFadeAnimation(true, errorView, 300, () -> {
            errorView.postDelayed(() -> {
                ViewUtils.applyFadeAnimation(false, errorView, 300, () -> {
                    errorView.setVisibility(View.GONE);
                }, 0.0f);
            }, 2500);

        }, 0.0f);
    }
}
