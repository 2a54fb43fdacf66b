/*
 * Receives a save's success, or its failure reason, empty when unlaunched.
 */
package com.velmetra.bradatia.management.utils;

public interface CredentialsSaveCallback {

        void onSuccess();
        void onFail(String reason);
}
