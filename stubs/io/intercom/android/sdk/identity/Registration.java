// Stand-in for the Intercom SDK's Registration (a service with its own servers, not rebuilt here):
// the identity of a user handed to Intercom.registerIdentifiedUser; reaches no server.
package io.intercom.android.sdk.identity;

public class Registration {

    private String userId;

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }
}
