/*
 * Global, mutable flags that gate three kinds of debug logging; all of them start off.
 */
package com.core.common;

/**
 * Switches for debug logging; the application sets them at start.
 */
public class Logging {
    public static boolean LOG_API_CALLS = false;
    public static boolean LOG_VIEW_ACTIONS = false;
    public static boolean LOG_BACKEND_LOGIC = false;
}
