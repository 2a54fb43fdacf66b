// Stand-in for Microsoft App Center's AppCenter (a service with its own servers, not rebuilt
// here): starting it reaches no server and nothing is sent.
package com.microsoft.appcenter;

import android.app.Application;

public final class AppCenter {

    private AppCenter() {
    }

    /**
     * Nothing is started: without the server there is nowhere to send analytics or crash reports.
     */
    public static void start(Application application, String appSecret, Class<?>... services) {
    }
}
