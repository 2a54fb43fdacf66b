/*
 * An EmulatorView with an inactive switch. While the switch is on, touch events, key-down events,
 * the text-editor check and input-connection creation are all refused. setInactive restarts the
 * input method so that the keyboard sees the change immediately, not only when it next asks for a
 * connection.
 */
package com.velmetra.bradatia.management.terminal.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import jackpal.androidterm.emulatorview.EmulatorView;
import jackpal.androidterm.emulatorview.handlers.TermSession;

/**
 * The terminal view of one tab. While its tab is inactive (hidden behind another tab or the tab
 * deck) it takes no touches, key presses or keyboard input, so nothing typed reaches its session.
 */
public class TermView extends EmulatorView {

    /**
     * False at construction, so a new view starts active.
     */
    private boolean inactive;

    public TermView(Context context, TermSession session, DisplayMetrics metrics) {
        super(context, session, metrics);
    }

    /**
     * The keyboard's input is restarted, so a connection made while active is dropped when the
     * view becomes inactive and a new one is made when it becomes active again.
     */
    public void setInactive(boolean inactive) {
        // Skips the input restart when the state does not change.
        if (this.inactive == inactive) {
            return;
        }
        this.inactive = inactive;
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // restartInput makes the input method request a new connection through
            // onCreateInputConnection, which returns null while the view is inactive.
            imm.restartInput(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (inactive) {
            // Returning false leaves the touch unconsumed, so it passes to other handlers.
            return false;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (inactive) {
            // The key is reported as unhandled, so it can reach other handlers such as the
            // activity.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // While inactive, the view reports that it is not a text editor, so the input method does
        // not treat it as a target.
        return !inactive && super.onCheckIsTextEditor();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (inactive) {
            // With no connection, the keyboard has nothing to send text to.
            return null;
        }
        return super.onCreateInputConnection(outAttrs);
    }
}
