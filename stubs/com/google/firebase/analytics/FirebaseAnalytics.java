// Stand-in for Firebase Analytics (a service with its own servers, not rebuilt here): the members
// FirebaseHandler calls; reaches no server and sends nothing.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
    }

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    /**
     * One instance per process.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Nothing is sent.
     */
    public void logEvent(String name, Bundle params) {
    }

    /**
     * Nothing is sent.
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
    }
}
