/*
 * Three terminal font sizes, each pairing a stored int value with a string resource for its label
 * and a pixel size; fromValue turns a stored value back into its constant.
 */
package com.core.storage.shared;

import com.bradatia.shell.core.R;

public enum FontSize {
    SMALL(0, R.string.font_dialog_font_small, 12),
    MEDIUM(1, R.string.font_dialog_font_medium, 15),
    LARGE(2, R.string.font_dialog_font_large, 18);

    private int sizeValue;
    private int sizePixels;
    private int stringResource;

    FontSize(int sizeValue, int stringResource, int sizePixels) {
        this.sizeValue = sizeValue;
        this.sizePixels = sizePixels;
        this.stringResource = stringResource;
    }

    public int getSizeValue() {
        return sizeValue;
    }

    public int getStringResource() {
        return stringResource;
    }

    public int getSizePixels() {
        return sizePixels;
    }

    /**
     * Value 0 gives SMALL and 2 gives LARGE; anything else, including 1 or an unknown number such
     * as 7, falls back to MEDIUM.
     */
    public static FontSize fromValue(int val) {
        if(val == FontSize.SMALL.sizeValue) {
            return SMALL;
        }
        if(val == FontSize.LARGE.sizeValue) {
            return LARGE;
        }
        return MEDIUM;
    }
}
