// Stand-in for Google Play services' CredentialsOptions (Smart Lock for Passwords, a service with
// its own servers, not rebuilt here): the options handed to GoogleApiClient.Builder.addApi;
// reaches no server.
package com.google.android.gms.auth.api.credentials;

public class CredentialsOptions {

    public static class Builder {

        private boolean forceEnableSaveDialog;

        public Builder forceEnableSaveDialog() {
            forceEnableSaveDialog = true;
            return this;
        }

        public CredentialsOptions build() {
            return new CredentialsOptions(forceEnableSaveDialog);
        }
    }

    private final boolean forceEnableSaveDialog;

    private CredentialsOptions(boolean forceEnableSaveDialog) {
        this.forceEnableSaveDialog = forceEnableSaveDialog;
    }
}
