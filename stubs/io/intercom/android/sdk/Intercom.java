// Stand-in for the Intercom SDK's Intercom client (a service with its own servers, not rebuilt
// here): the members the app calls, which reach no server.
package io.intercom.android.sdk;

public class Intercom {

    private static final Intercom CLIENT = new Intercom();

    public static Intercom client() {
        return CLIENT;
    }

    public void setUserHash(String userHash) {
    }
}
