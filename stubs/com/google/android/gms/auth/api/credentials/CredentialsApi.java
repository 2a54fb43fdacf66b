// Stand-in for Google Play services' CredentialsApi (Smart Lock for Passwords, a service with its
// own servers, not rebuilt here): there is no credential store to reach, so every call reports
// failure: a request finds no credential and a save, a delete or disabling auto sign-in fails,
// none of them with a resolution.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class CredentialsApi {

    // CommonStatusCodes.ERROR: the operation failed with no more detailed information.
    private static final int ERROR = 13;

    private static Status unavailable() {
        return new Status(ERROR, "Smart Lock for Passwords is not available");
    }

    public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
        return new PendingResult<>(new CredentialRequestResult(unavailable(), null));
    }

    public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
        return new PendingResult<>(unavailable());
    }

    public PendingResult<Status> disableAutoSignIn(GoogleApiClient client) {
        return new PendingResult<>(unavailable());
    }

    public PendingResult<Status> delete(GoogleApiClient client, Credential credential) {
        return new PendingResult<>(unavailable());
    }
}
