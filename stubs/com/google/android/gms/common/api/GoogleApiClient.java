// Stand-in for Google Play services' GoogleApiClient (a service with its own servers, not rebuilt
// here): connecting is local and always succeeds; the APIs added to it reach no server.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {

        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private boolean autoManage;

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * The options would only matter to the service, which is not reached.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        /**
         * The built client connects by itself. The connection never fails, so the listener is
         * never called.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            autoManage = true;
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(connectionCallbacks);
            // Without enableAutoManage, the client never connects here because there is no public
            // connect(); Play services offers connect() for that.
            if (autoManage) {
                // Posted, so the code that built the client has run (and recorded its requests)
                // before onConnected; the callbacks run on the main thread.
                new Handler(Looper.getMainLooper()).post(client::connect);
            }
            return client;
        }
    }

    private final List<ConnectionCallbacks> connectionCallbacks;
    private boolean connected;

    private GoogleApiClient(List<ConnectionCallbacks> connectionCallbacks) {
        this.connectionCallbacks = new ArrayList<>(connectionCallbacks);
    }

    public boolean isConnected() {
        return connected;
    }

    private void connect() {
        // The client stays connected from then on; it has no disconnect and never calls
        // onConnectionSuspended, whereas Play services disconnects auto-managed clients when the
        // activity stops.
        connected = true;
        for (ConnectionCallbacks callbacks : connectionCallbacks) {
            callbacks.onConnected(null);
        }
    }
}
