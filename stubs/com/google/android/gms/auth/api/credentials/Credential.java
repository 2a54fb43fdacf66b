// Stand-in for Google Play services' Credential (Smart Lock for Passwords, a service with its own
// servers, not rebuilt here): an id (the email) and a password; reaches no server.
package com.google.android.gms.auth.api.credentials;

public class Credential {

    public static class Builder {

        private final String id;
        private String password;

        public Builder(String id) {
            this.id = id;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Credential build() {
            return new Credential(id, password);
        }
    }

    private final String id;
    private final String password;

    private Credential(String id, String password) {
        this.id = id;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }
}
