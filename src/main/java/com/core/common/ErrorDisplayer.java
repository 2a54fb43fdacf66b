/*
 * A lazily created single instance picks the text for a failed request and dispatches it as a
 * toast in the light or dark theme.
 */
package com.core.common;

import android.app.Activity;

import com.bradatia.shell.core.utils.DTPToastUtil;
import com.core.network.ws.WsHTTPError;

/**
 * Shows a failed request to the user: the server's error message when it sent one, else the
 * screen's own message.
 */
public class ErrorDisplayer {

    private static ErrorDisplayer instance;

    public static synchronized ErrorDisplayer getInstance() {
        if (instance == null) {
            instance = new ErrorDisplayer();
        }
        return instance;
    }

    /**
     * @param lightTheme true for the light toast, false for the dark one
     */
    public void displayErrorOrMessage(WsHTTPError error, String fallbackMessage, Activity activity, boolean lightTheme) {
        // The server's text is used only when the error and a non-empty message are both present.
        // A null error or an empty message shows fallbackMessage.
        String message = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                ? error.getMessage() : fallbackMessage;
        DTPToastUtil.dispatch(message, lightTheme ? DTPToastUtil.DTPToastTheme.LIGTH
                : DTPToastUtil.DTPToastTheme.DARK, activity);
    }
}
