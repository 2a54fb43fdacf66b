// Stand-in for Google Play services' CredentialRequestResult (Smart Lock for Passwords, a service
// with its own servers, not rebuilt here): the status of a credential request and the credential
// found, if any; reaches no server.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.Status;

public class CredentialRequestResult {

    private final Status status;
    private final Credential credential;

    public CredentialRequestResult(Status status, Credential credential) {
        this.status = status;
        this.credential = credential;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * The credential found, or null when the request found none.
     */
    public Credential getCredential() {
        return credential;
    }
}
