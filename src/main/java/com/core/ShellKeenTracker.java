/*
 * Gives the app its analytics event type names and event property keys as string constants. It
 * also holds a lazily created singleton of the tracker, built on the shared KeenTracker setup.
 */
package com.core;

import android.app.Application;

import com.core.common.keen.KeenTracker;

public class ShellKeenTracker extends KeenTracker {
    /**
     * This field is separate from KeenTracker's, so KeenTracker.getInstance and this getInstance
     * hand out different objects.
     */
    private static ShellKeenTracker _instance;

    /**
     * Keys for the properties that make up an event map.
     */
    public final static String KEY_EVENT_TYPE = "event_type";
    public final static String KEY_USER_NAME = "username";
    public final static String KEY_DEVICE_SERIAL = "device_serial";
    public final static String KEY_DATE_JOINED = "date_joined";
    public final static String KEY_SCRIPT_TOKEN = "script_token";
    public final static String KEY_PAGE = "page";

    public final static String EVENT_TYPE_LOGOUT = "android_logout";
    public final static String EVENT_TYPE_GET_SCRIPT = "android_get_install_script";
    public final static String EVENT_TYPE_TERMINAL_OPENED = "android_terminal_opened";
    public final static String EVENT_TYPE_UNAUTHORIZED = "android_unauthorized_response";
    public final static String EVENT_TYPE_AGENT_INSTALLED = "android_agent_installed";
    public final static String EVENT_TYPE_SIGNIN = "android_signin";
    public final static String EVENT_TYPE_SIGNUP = "android_signup";
    public final static String EVENT_TYPE_RESET_PASSWORD = "android_reset_password";
    public final static String EVENT_TYPE_CONNECTION_ERROR = "android_connection_error";

    public final static String EVENT_TYPE_PAGEVIEW = "android_page_opened";

    public final static String EVENT_CLICKSTREAM = "clickstream";

    public final static String SUMMARY_DEVICES_ACCESSED = "devices_accessed";
    public final static String EVENT_SESSION_SUMMARY = "session_summary";

    /**
     * The check is not synchronized. Only the first call's app is used, and later app arguments
     * are ignored.
     */
    public static ShellKeenTracker getInstance(final Application app) {
        if (_instance == null)
            _instance = new ShellKeenTracker(app);
        return _instance;
    }

    protected ShellKeenTracker(Application app) {
        super(app);
    }
}
