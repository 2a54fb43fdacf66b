// Stand-in for Google Play services' ResultCallback (a service with its own servers, not rebuilt
// here): receives the result of a PendingResult; reaches no server.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
