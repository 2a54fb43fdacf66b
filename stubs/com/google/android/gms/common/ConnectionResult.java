// Stand-in for Google Play services' ConnectionResult (a service with its own servers, not rebuilt
// here): the type GoogleApiClient.OnConnectionFailedListener receives; the stand-in client never
// fails to connect, so none is made. Reaches no server.
package com.google.android.gms.common;

public class ConnectionResult {
}
