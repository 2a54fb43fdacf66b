/*
 * Keeps one process-wide record of network connectivity and the listeners for changes to it. The
 * stored flag is refreshed from ConnectivityManager whenever isOnline or the check method runs,
 * and it is set directly by setCurrentConnectionState. Only setCurrentConnectionState notifies
 * listeners. Sign-in state is read from the shared preferences passed in on first creation.
 */
package com.core.network.ws;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.core.storage.shared.SharedPrefsBase;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class APIImpl implements API {

    private static API _instance = null;

    /**
     * Plain list, so adding the same listener twice makes it hear each change twice, and remove
     * drops one occurrence.
     */
    private List<ConnectionChangeListener> connectionChangeListeners = new ArrayList();

    // keep track of the current service connectivity state
    private boolean connected;
    private SharedPrefsBase prefs;
    private Context app;

    private APIImpl(Context app, SharedPrefsBase prefs) {
        this.app = app;
        this.prefs = prefs;
        // Seeds the stored flag from the current network so getPreviousConnectionState has a value
        // before any request.
        connected = checkConnetivityManagerConnectionAndUpdateServiceState();
    }

    public static API getInstance(Context app, SharedPrefsBase prefs) {
        // Only the first call creates the instance, and later calls ignore their arguments.
        if (_instance == null) {
            _instance = new APIImpl(app, prefs);
        }
        return _instance;
    }

    @Override
    public void addConnectionListener(ConnectionChangeListener connectionChangeListener) {
        connectionChangeListeners.add(connectionChangeListener);
    }

    @Override
    public void removeConnectionListener(ConnectionChangeListener connectionChangeListener) {
        connectionChangeListeners.remove(connectionChangeListener);
    }

    @Override
    public boolean isUserSignedIn() {
        // getSessionKey gives "" when none is stored
        return prefs.getAuthToken() != null || !Strings.isNullOrEmpty(prefs.getSessionKey());
    }

    @Override
    public boolean checkConnetivityManagerConnectionAndUpdateServiceState() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no active network the stored state is set to false too.
        if (activeNetwork == null) {
            connected = false;
            return false;
        }
        // A network that exists but is still connecting counts as offline.
        connected = activeNetwork.isConnected();
        return connected;
    }

    @Override
    public boolean getPreviousConnectionState() {
        return connected;
    }

    @Override
    public void setCurrentConnectionState(boolean connected) {
        this.connected = connected;
        // Listeners run on the caller's thread, in the order they were added.
        for (ConnectionChangeListener ccl : connectionChangeListeners) {
            ccl.changed(connected);
        }
    }

    @Override
    public boolean isOnline() {
        // This also overwrites the stored flag, without telling listeners.
        return checkConnetivityManagerConnectionAndUpdateServiceState();
    }

    /**
     * Interface for the connection change receiver
     */
    public static interface ConnectionChangeListener {
        void changed(boolean state);
    }

}
