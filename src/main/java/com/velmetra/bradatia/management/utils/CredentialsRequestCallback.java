/*
 * Receives a fetched credential's id and password, or a failure reason.
 */
package com.velmetra.bradatia.management.utils;

public interface CredentialsRequestCallback {
        void onCredentaials(String email, String password);
        void onFailed(String reason);
}
