// Stand-in for Microsoft App Center's Analytics service (a service with its own servers, not
// rebuilt here): only named to AppCenter.start; reaches no server and sends nothing.
package com.microsoft.appcenter.analytics;

public final class Analytics {

    private Analytics() {
    }
}
