// Stand-in for Google Play services' CredentialRequest (Smart Lock for Passwords, a service with
// its own servers, not rebuilt here): what kinds of credential a request asks for; reaches no
// server.
package com.google.android.gms.auth.api.credentials;

public class CredentialRequest {

    public static class Builder {

        private boolean passwordLoginSupported;

        public Builder setPasswordLoginSupported(boolean passwordLoginSupported) {
            this.passwordLoginSupported = passwordLoginSupported;
            return this;
        }

        public CredentialRequest build() {
            return new CredentialRequest(passwordLoginSupported);
        }
    }

    private final boolean passwordLoginSupported;

    private CredentialRequest(boolean passwordLoginSupported) {
        this.passwordLoginSupported = passwordLoginSupported;
    }
}
