// Stand-in for Google Play services' Auth entry point (Smart Lock for Passwords, a service with
// its own servers, not rebuilt here): the credentials API the app uses; reaches no server.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.gms.common.api.Api;

public final class Auth {

    public static final Api<CredentialsOptions> CREDENTIALS_API = new Api<>("Auth.CREDENTIALS_API");

    public static final CredentialsApi CredentialsApi = new CredentialsApi();

    private Auth() {
    }
}
