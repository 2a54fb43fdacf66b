// Stand-in for Google Play services' com.google.android.gms.common.util.Strings (the Play services
// libraries are replaced by stand-ins here): the one helper CloudActivity calls.
package com.google.android.gms.common.util;

public class Strings {

    public static boolean isEmptyOrWhitespace(String string) {
        return string == null || string.trim().isEmpty();
    }
}
