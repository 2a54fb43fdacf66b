// Stand-in for Google Play services' PendingResult (a service with its own servers, not rebuilt
// here): holds a result that is already known, since no server is reached.
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * The result is already there, so the callback runs at once, on the calling thread.
     */
    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
