package com.core;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shared date formats.
 */
public class TimeFormats {
    /** Time of a point on the diagnostics graphs. */
    public static final SimpleDateFormat defaultGraphTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
}
