// Stand-in for Google Play services' StringResourceValueReader (part of a service with its own
// servers, not rebuilt here): reads a string resource of the app by its name; reaches no server.
package com.google.android.gms.common.internal;

import android.content.Context;
import android.content.res.Resources;

public class StringResourceValueReader {

    private final Resources resources;
    private final String resourcePackageName;

    public StringResourceValueReader(Context context) {
        resources = context.getResources();
        resourcePackageName = context.getPackageName();
    }

    /**
     * The app's string resource with that name, or null when the app has none.
     */
    public String getString(String name) {
        int id = resources.getIdentifier(name, "string", resourcePackageName);
        if (id == 0) {
            return null;
        }
        return resources.getString(id);
    }
}
