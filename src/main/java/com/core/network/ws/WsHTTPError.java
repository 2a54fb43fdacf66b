/*
 * A plain holder of a failed call's status code and message. The code is fixed, while the message
 * may be replaced after construction.
 */
package com.core.network.ws;

/**
 * An HTTP or connection error: the status code (0 when there was no connection) and its message.
 */
public class WsHTTPError {
    private int code;
    private String message;

    public WsHTTPError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
