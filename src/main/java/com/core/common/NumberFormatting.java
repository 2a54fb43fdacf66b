package com.core.common;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Shared number formats.
 */
public class NumberFormatting {
    /** Amounts in Australian dollars. */
    public static final NumberFormat DefaultAUCurrencyFormat = NumberFormat.getCurrencyInstance(new Locale("en", "AU"));
}
