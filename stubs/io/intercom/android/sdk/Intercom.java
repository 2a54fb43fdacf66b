// Stand-in for the Intercom SDK's Intercom client (a service with its own servers, not rebuilt
// here): the members the app calls, which reach no server.
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {

    private static final Intercom CLIENT = new Intercom();

    private Registration registration;
    private String userHash;

    /**
     * Nothing to set up: no server is reached, so the keys are not used.
     */
    public static void initialize(Application application, String apiKey, String appId) {
    }

    /**
     * Nothing is logged by this stand-in, so the level is not used.
     */
    public static void setLogLevel(int logLevel) {
    }

    public static Intercom client() {
        return CLIENT;
    }

    /**
     * Kept in memory only, until reset.
     */
    public void setUserHash(String userHash) {
        this.userHash = userHash;
    }

    /**
     * Kept in memory only, until reset.
     */
    public void registerIdentifiedUser(Registration registration) {
        this.registration = registration;
    }

    /**
     * There is no support chat without the server, so nothing is shown.
     */
    public void displayMessageComposer() {
    }

    /**
     * Forgets the registered user and the user hash.
     */
    public void reset() {
        registration = null;
        userHash = null;
    }
}
