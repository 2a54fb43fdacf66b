/*
 * Holds the terminal's font size as read from SharedPreferences. The constructor reads it once,
 * and readPrefs can be called again to pick up a changed value.
 */
package com.velmetra.bradatia.management.terminal;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.core.storage.shared.FontSize;
import com.core.storage.shared.SharedPrefsStorage;

/**
 * The terminal settings kept in the default shared preferences: the shell font size that the
 * settings screen stores through SharedPrefsStorage. The resources give no defaults here.
 */
public class TermSettings {

    /**
     * MEDIUM is only a starting value, because the constructor always replaces it through
     * readPrefs.
     */
    private FontSize fontSize = FontSize.MEDIUM;

    public TermSettings(Resources res, SharedPreferences prefs) {
        readPrefs(prefs);
    }

    /**
     * The stored value is mapped back through FontSize.fromValue, as SharedPrefsStorage does.
     */
    public void readPrefs(SharedPreferences prefs) {
        // When the key is missing, MEDIUM's size value is the default, so the result is MEDIUM.
        fontSize = FontSize.fromValue(prefs.getInt(SharedPrefsStorage.CONFIG_FONT_SIZE, FontSize.MEDIUM.getSizeValue()));
    }
}
