/*
 * Keeps shell connections alive as a foreground service while each one is shown as a notification.
 * Local clients get the instance through LocalBinder. addConnection posts a notification and
 * starts a NotificationMonitor for a new connection, or resumes the monitor of one already held.
 * removeConnection discards the monitor, releases the connection, cancels its notification,
 * renumbers the remaining connection ids from 0 and stops the service once none remain. A start
 * intent carrying EXTRA_DISCONNECT_ID closes the connection with that id and informs the primary
 * listener and the extra listeners. Critical memory trimming and destruction clear all
 * connections, while task removal only pauses them.
 */
package com.velmetra.bradatia.management.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.core.receivers.ActivityReceiver;
import com.core.storage.shared.SharedPrefsStorage;
import com.velmetra.bradatia.management.terminal.notifications.NotificationMonitor;
import com.velmetra.bradatia.management.terminal.notifications.SessionNotificationBundle;
import com.velmetra.bradatia.management.terminal.notifications.TerminalSessionNotificationHandler;
import com.velmetra.bradatia.management.ui.TabState;
import com.velmetra.bradatia.management.ui.activity.DeviceDiagnosticActivity;
import com.velmetra.bradatia.management.ui.activity.LiveButtonsActivity;

import jackpal.androidterm.emulatorview.handlers.ShellConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class TerminalSessionKeeperService extends Service {

    /**
     * Int extra holding the connection id to close; it is compared with getConnectionId(), and
     * those ids change after each removal.
     */
    public static final String EXTRA_DISCONNECT_ID = "disconnectId";

    /**
     * Primary listener; only it receives requestCloseFromNotification, and it is set to null in
     * onTaskRemoved.
     */
    private SessionKeeperServiceListener listener;

    public SessionKeeperServiceListener getListener() {
        return listener;
    }

    public void setListener(SessionKeeperServiceListener listener) {
        this.listener = listener;
    }

    public interface SessionKeeperServiceListener {
        public void onRemovedConnectionFromNotification(ShellConnection connection);

        public void requestCloseFromNotification(ShellConnection connection);
    }

    public class LocalBinder extends Binder {

        public TerminalSessionKeeperService getServiceInstance() {
            return TerminalSessionKeeperService.this;
        }
    }

    SharedPrefsStorage prefs;
    /**
     * The same LocalBinder is returned from every onBind call.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * One bundle per connection. updateIds numbers the connections 0, 1, 2 in list order after
     * each removal.
     */
    private List<SessionNotificationBundle> connections = new ArrayList<>();
    /**
     * Listeners besides the primary one; each receives onRemovedConnectionFromNotification.
     */
    private List<SessionKeeperServiceListener> extraListeners = new ArrayList<>();

    public void addExtraListener(SessionKeeperServiceListener l) {
        extraListeners.add(l);
    }

    public void removeExtraListener(SessionKeeperServiceListener l) {
        extraListeners.remove(l);
    }

    public List<SessionNotificationBundle> getConnections() {
        // Sorts the live list in place by connection id and returns that list itself. A null
        // bundle or connection compares as equal to anything.
        Collections.sort(connections, new Comparator<SessionNotificationBundle>() {
            @Override
            public int compare(SessionNotificationBundle lhs, SessionNotificationBundle rhs) {
                if (lhs == null || lhs.getConnection() == null || rhs == null || rhs.getConnection() == null) {
                    return 0;
                }
                // For example, ids 2 and 5 give -1, so lower ids come first.
                return lhs.getConnection().getConnectionId() == rhs.getConnection().getConnectionId() ? 0 :
                        (lhs.getConnection().getConnectionId() < rhs.getConnection().getConnectionId() ? -1 : 1);
            }
        });
        return connections;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e("", "SERVICE onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.e("", "SERVICE onDestroy");
        // Cancels notifications and releases every connection before the foreground state is
        // dropped.
        clearConnections();
        stopForeground(true);
        stopSelf();
        super.onDestroy();
    }

    @Override
    public boolean stopService(Intent name) {
        Log.e("", "SERVICE stopService");
        return super.stopService(name);
    }

    public void clearConnections() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancelAll();

        // Connections are copied first because removeConnection removes from the list; iterating
        // it directly while removing would throw ConcurrentModificationException.
        List<ShellConnection> tmpConnections = new ArrayList<>();
        for (SessionNotificationBundle bundle : connections) {
            tmpConnections.add(bundle.getConnection());
        }

        for (ShellConnection tmpConnection : tmpConnections) {
            removeConnection(tmpConnection);
        }
        // Drops any bundles left over, such as those whose connection was null and so matched
        // nothing in removeConnection.
        connections.clear();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = SharedPrefsStorage.getInstance(this);
        // Uses notification id 1 for the sticky notification that keeps the service in the
        // foreground from creation.
        startForeground(1,
                TerminalSessionNotificationHandler.getInstance(this).prepareStickyNotification());
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onTrimMemory(int level) {
        Log.e("", "SERVICE onTrimMemory");
        // Only the two most severe trim levels clear sessions; lower levels keep them.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL || level == TRIM_MEMORY_COMPLETE ) {
            // kill notifications
            clearConnections();
        }
        super.onTrimMemory(level);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_DISCONNECT_ID)) {
            // hasExtra was checked, so the default 0 applies only when the extra is not an int.
            int id = intent.getIntExtra(EXTRA_DISCONNECT_ID, 0);
            SessionNotificationBundle bundle = null;
            for (SessionNotificationBundle c : connections) {
                if (c.getConnection().getConnectionId() == id) {
                    bundle = c;
                    break;
                }
            }
            if (listener != null && bundle != null) {
                // The primary listener is asked to close the connection before it is released and
                // removed.
                listener.requestCloseFromNotification(bundle.getConnection());
            }
            if (bundle != null) {
                bundle.getConnection().release(true);
                removeConnection(bundle.getConnection());
                for (SessionKeeperServiceListener l : extraListeners) {
                    l.onRemovedConnectionFromNotification(bundle.getConnection());
                }
                if (listener != null) {
                    listener.onRemovedConnectionFromNotification(bundle.getConnection());
                }
            }
            // An unknown id also cancels all notifications and stops the service, even when other
            // connections remain.
            if (connections.size() <= 0 || bundle == null) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.cancelAll();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e("", "SERVICE onTaskRemoved");
        // Listeners are dropped so later notification actions reach none. Connections are paused
        // rather than released, so they stay in the list.
        extraListeners.clear();
        listener = null;
        if (connections != null) {
            for (SessionNotificationBundle bundle : connections) {
                if (bundle != null && bundle.getConnection() != null) {
                    bundle.getConnection().setActive(false);
                    bundle.getConnection().setPauseReceive(true);
                    bundle.getConnection().onDrawn();
                }
            }
        }
        super.onTaskRemoved(rootIntent);
    }

    public void addConnection(final ShellConnection connection) {
        // A connection already held, matched by equals, only has its monitor resumed; no second
        // notification is posted.
        for (SessionNotificationBundle bundle : connections) {
            if (bundle.getConnection().equals(connection)) {
                bundle.getMonitor().resume();
                return;
            }
        }
        Log.e(this.getClass().getName(), "SERVICE added connection");

        SessionNotificationBundle bundle = TerminalSessionNotificationHandler.getInstance(TerminalSessionKeeperService.this)
                .prepareNotification(connection, 0);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The notification is posted before the bundle joins the list and its monitor starts.
        mNotificationManager.notify(bundle.getNotificationId(), bundle.getNotification());

        addSession(bundle);
    }

    private void addSession(SessionNotificationBundle bundle) {
        this.connections.add(bundle);
        // The tab count mirrors the list size after each add and each removal.
        TabState.instance().setTabCount(connections.size());
        NotificationMonitor monitor = new NotificationMonitor(bundle, this);
        bundle.setMonitor(monitor);
        // The monitor is stored on the bundle before it starts, so removeConnection can discard
        // it.
        monitor.startMonitoring();
    }

    public void removeConnection(ShellConnection connection) {
        Log.e("", "SERVICE remove connection");

        // Broadcast on every call, even when the connection is not found, naming the diagnostic
        // and live-buttons activities to close.
        Intent closeActivityIntent = new Intent(ActivityReceiver.ACTION_ACTIVITY);
        closeActivityIntent.putExtra("eventType", 13);
        closeActivityIntent.putExtra("activitiesToClose", new Class<?>[]{ DeviceDiagnosticActivity.class, LiveButtonsActivity.class });
        sendBroadcast(closeActivityIntent);

        SessionNotificationBundle tempNotificationBundle;
        SessionNotificationBundle concreteNotificationBundle = null;

        for (Iterator<SessionNotificationBundle> it = connections.iterator(); it.hasNext(); ) {
            tempNotificationBundle = it.next();
            // A null connection matches nothing, so no bundle is removed for it.
            if (tempNotificationBundle != null && connection != null && tempNotificationBundle.getConnection().equals(connection)) {
                concreteNotificationBundle = tempNotificationBundle;
                break;
            }
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (concreteNotificationBundle != null) {
            concreteNotificationBundle.getMonitor().discard();
            concreteNotificationBundle.getConnection().release(true);
            connections.remove(concreteNotificationBundle);
            TabState.instance().setTabCount(connections.size());
            mNotificationManager.cancel(concreteNotificationBundle.getNotificationId());
            // For example, with ids 0, 1 and 2, removing 1 leaves the others renumbered 0 and 1.
            updateIds();
        }
        // Stops the service as soon as no sessions remain, whether or not a bundle was removed in
        // this call.
        if (connections.size() <= 0) {
            mNotificationManager.cancelAll();
            stopSelf();
        }
    }

    private void updateIds() {
        int newId = 0;
        for (SessionNotificationBundle bundle : connections) {
            bundle.getConnection().setConnectionId(newId);
            newId++;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


}
