/*
 * Wraps the Play services Credentials API behind a GoogleApiClient that the activity manages
 * automatically. Each public request fills one pending field, so a second call of the same kind
 * before the client connects replaces the first. onConnected then sends every pending operation in
 * a fixed order: fetch, save, disable auto sign-in, delete. Results go to the callback given with
 * the request. A status that needs the user's input starts a resolution, and its outcome returns
 * to the activity under REQUEST_SIGN_IN_REQUIRED or REQUEST_SAVE_CREDENTIALS. Connection loss or
 * failure is reported only through CredentialsConnectionCallback.
 */
package com.velmetra.bradatia.management.utils;

import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/**
 * The *Async and delete methods record a request. The requests run in onConnected, at once when
 * the client is already connected, and each runs once.
 */
public class CredentialsHandler implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request codes under which resolution results come back to the activity passed to the
     * constructor.
     */
    public static int REQUEST_SAVE_CREDENTIALS = 91;
    public static int REQUEST_SIGN_IN_REQUIRED = 92;

    private GoogleApiClient          client;
    private FragmentActivity         context;
    private CredentialsConnectionCallback connectionCallback;
    private CredentialRequest        requestToHandle;

    /**
     * Kept after the pending request is cleared, because the result arrives later and reads this
     * field at that time; a newer getCredentialsAsync call before then sends the result to the
     * newer callback.
     */
    private CredentialsRequestCallback requestToHandleCallback;
    private boolean                    requestedSignout;
    private Credential                 credentialToDelete;
    private CredentialsSaveCallback    credentialToSaveCallback;
    private Credential                 credentialToSave;

    public CredentialsHandler(FragmentActivity context, CredentialsConnectionCallback connectionCallback) {
        this.context = context;
        this.connectionCallback = connectionCallback;

        CredentialsOptions options = new CredentialsOptions.Builder().forceEnableSaveDialog().build();

        try {
            // enableAutoManage ties connecting and disconnecting to the activity's lifecycle, so
            // no explicit connect call is made here.
            client = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addApi(Auth.CREDENTIALS_API, options)
                    .enableAutoManage(context, this)
                    .build();
        } catch (Exception e) {
            // If building fails, client stays null and runIfConnected never runs anything, so
            // recorded requests just stay pending.
            Log.e(this.getClass().getName(), "error", e);
        }
    }

    public void getCredentialsAsync(CredentialsRequestCallback callback) {
        requestToHandleCallback = callback;

        // Only password credentials are requested; no account types are set.
        requestToHandle = new CredentialRequest.Builder()
                .setPasswordLoginSupported(true)
                .build();
        runIfConnected();
    }

    public void saveCredentialsAsync(String email, String password, CredentialsSaveCallback callback) {
        credentialToSaveCallback = callback;
        credentialToSave = new Credential.Builder(email).setPassword(password).build();
        runIfConnected();
    }

    public void signOutAsync() {
        requestedSignout = true;
        runIfConnected();
    }

    public void deleteCredentials(String email, String password) {
        credentialToDelete = new Credential.Builder(email).setPassword(password).build();
        runIfConnected();
    }

    /** A request recorded on a client that has already connected runs at once. */
    private void runIfConnected() {
        if (client != null && client.isConnected()) {
            // Passing null is fine because onConnected never reads the bundle.
            onConnected(null);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Each pending field is cleared once its operation is sent, so a reconnection does not
        // repeat it.
        if (requestToHandle != null) {
            // The callback runs when Play services answers, after this method has already cleared
            // requestToHandle.
            Auth.CredentialsApi.request(client, requestToHandle).setResultCallback(
                    new ResultCallback<CredentialRequestResult>() {
                        @Override
                        public void onResult(CredentialRequestResult credentialRequestResult) {
                            if (credentialRequestResult.getStatus().isSuccess()) {
                                Credential credential = credentialRequestResult.getCredential();
                                // On success, the stored id and password go straight to the
                                // caller.
                                requestToHandleCallback.onCredentaials(credential.getId(), credential.getPassword());
                            } else {
                                if (credentialRequestResult.getStatus().hasResolution()) {
                                    try {
                                        // The user picks or confirms an account; that choice
                                        // returns to the activity, not to requestToHandleCallback.
                                        credentialRequestResult.getStatus()
                                                .startResolutionForResult(context, REQUEST_SIGN_IN_REQUIRED);
                                    } catch (IntentSender.SendIntentException e) {
                                        Log.e(getClass().getName(), "error", e);

                                        // An empty reason marks a resolution that could not be
                                        // launched, as opposed to a status message from the
                                        // service.
                                        requestToHandleCallback.onFailed("");
                                    }
                                } else {
                                    requestToHandleCallback.onFailed(credentialRequestResult.getStatus().getStatusMessage());
                                }
                            }
                        }
                    });
            requestToHandle = null;
        }

        if (credentialToSave != null) {
            Auth.CredentialsApi.save(client, credentialToSave).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (status.isSuccess()) {
                                Log.d("", "SAVE: OK");
                                credentialToSaveCallback.onSuccess();
                            } else {
                                // Try to resolve the save request. This will prompt the user if
                                // the credential is new
                                if (status.hasResolution()) {
                                    try {
                                        // The user's answer comes back to the activity, and
                                        // credentialToSaveCallback hears nothing more for this
                                        // save.
                                        status.startResolutionForResult(context, REQUEST_SAVE_CREDENTIALS);
                                    } catch (IntentSender.SendIntentException e) {
                                        // Could not resolve the request
                                        Log.e("", "STATUS: Failed to send resolution.", e);
                                        credentialToSaveCallback.onFail("");
                                    }
                                } else {
                                    // Request has no resolution
                                    Log.e("", "STATUS: Failed to send resolution.");
                                    credentialToSaveCallback.onFail(status.getStatusMessage());
                                }
                            }
                        }
                    });
            credentialToSave = null;
        }

        if (requestedSignout) {
            // The returned result is not observed, so neither success nor failure of the sign-out
            // is reported.
            Auth.CredentialsApi.disableAutoSignIn(client);
            requestedSignout = false;
        }

        if (credentialToDelete != null) {
            // The delete result is ignored as well, so the caller gets no confirmation.
            Auth.CredentialsApi.delete(client, credentialToDelete);
            credentialToDelete = null;
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Suspension and failure both call onFail with no detail; pending fields are kept and run
        // on the next onConnected.
        connectionCallback.onFail();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        connectionCallback.onFail();
    }
}
