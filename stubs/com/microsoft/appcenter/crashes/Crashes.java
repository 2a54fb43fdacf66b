// Stand-in for Microsoft App Center's Crashes service (a service with its own servers, not
// rebuilt here): only named to AppCenter.start; reaches no server and sends nothing.
package com.microsoft.appcenter.crashes;

public final class Crashes {

    private Crashes() {
    }
}
