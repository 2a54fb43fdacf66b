// Stand-in for Google Play services' Api (a service with its own servers, not rebuilt here): names
// an API added to a GoogleApiClient, with its options type; reaches no server.
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
