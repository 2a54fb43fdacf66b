/*
 * Told when the credentials client loses or fails its connection.
 */
package com.velmetra.bradatia.management.utils;

public interface CredentialsConnectionCallback {
    void onFail();
}
