/*
 * Runs a bound, foreground Android service that owns the list of live terminal sessions, one
 * SessionHandle per Connection. Clients bind through LocalBinder, call addConnection to start or
 * refresh a session, and call removeConnection or disconnectAll to tear sessions down. An intent
 * carrying "disconnectId" does the same from outside. The shared sessions list drives the
 * session-count statistic, the per-session notifications and each connection's index, and removing
 * the last session stops the service.
 */
package com.velmetra.bradatia.management.terminal;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.velmetra.bradatia.management.ui.activity.DeviceDiagnosticsActivity;
import com.velmetra.bradatia.management.ui.activity.LiveButtonsActivity;

import connection.Connection;
import session.SessionController;
import session.SessionFactory;
import session.SessionHandle;
import stats.SessionStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class TerminalSessionKeeperService extends Service {

    /**
     * Returned from every onBind call, so all bound clients reach this same instance.
     */
    private final IBinder binder = new LocalBinder();
    private List<SessionHandle> sessions = new ArrayList<>();
    /**
     * A single listener slot replaced by setListener, kept beside the list that addListener fills;
     * onTaskRemoved empties both.
     */
    private ConnectionListener listener;
    private List<ConnectionListener> listeners = new ArrayList<>();

    private void addSession(final SessionHandle sessionHandle) {

        sessions.add(sessionHandle);

        // update session stats with size of list
        SessionStats.getInstance().setSessionCount(sessions.size());

        // The controller is attached to the handle before it starts, so later lookups in
        // addConnection and removeConnection find it through getController.
        final SessionController sessionController = new SessionController(sessionHandle, this);
        sessionHandle.setController(sessionController);
        sessionController.start();
    }

    /**
     * Orders sessions by ascending connection id: ids 3 and 7 give -1, and 7 and 3 give 1. If
     * either handle or its connection is null the result is 0, so such an entry counts as equal to
     * anything.
     */
    private static int compareSessions(SessionHandle a, SessionHandle b) {
        int ret = 0;
        if (a != null && a.getConnection() != null && b != null && b.getConnection() != null) {
            if (a.getConnection().getId() == b.getConnection().getId()) {
                ret = 0;
            } else if (a.getConnection().getId() < b.getConnection().getId()) {
                ret = -1;
            } else {
                ret = 1;
            }
        }
        return ret;
    }

    private void renumberSessions() {
        // Rewrites each connection's index to its position in the current list order, so after the
        // middle of three sessions is removed, the remaining two carry 0 and 1. The order is
        // whatever the last sort in getSessions left.
        int index = 0;
        for (SessionHandle sessionHandle: sessions) {
            Connection connection = sessionHandle.getConnection();
            connection.setIndex(index);
            index++;
        }
    }

    public void addConnection(Connection connection) {
        boolean isConnected = false;
        for (SessionHandle sessionHandle: sessions) {
            // A session whose connection equals the given one is only refreshed; no second session
            // or notification is created.
            if (sessionHandle.getConnection().equals(connection)) {
                sessionHandle.getController().refresh();
                isConnected = true;
                break;
            }
        }
        if (!isConnected) {
            Log.e(getClass().getName(), "SERVICE added connection");
            // A new session gets a notification under the handle's own id before its controller
            // starts. This path neither renumbers sessions nor notifies listeners.
            final SessionHandle sessionHandle = SessionFactory.getInstance(this).createSession(connection, 0L);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(sessionHandle.getNotificationId(), sessionHandle.getNotification());
            addSession(sessionHandle);
        }
    }

    public void addListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    public void disconnectAll() {

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Connections are copied first because removeConnection removes from sessions, and
        // iterating sessions directly while it shrinks would throw
        // ConcurrentModificationException.
        List<Connection> connections = new ArrayList<>();
        for (SessionHandle sessionHandle: sessions) {
            connections.add(sessionHandle.getConnection());
        }

        for (Connection connection: connections) {
            removeConnection(connection);
        }
        sessions.clear();
    }

    public List<SessionHandle> getSessions() {
        // Sorts the service's own list in place and returns that list, not a copy, so callers see
        // the live session list and any change they make reaches it.
        Collections.sort(sessions, (a, b) -> compareSessions(a, b));
        return sessions;
    }

    public void removeConnection(Connection connection) {
        Log.e("","SERVICE remove connection");
        // The close broadcast goes out first and on every call, even when no session matches, and
        // setPackage limits delivery to this app.
        final Intent eventIntent = new Intent("com.velmetra.bradatia.management.ACTION_ACTIVITY");
        eventIntent.putExtra("eventType", 13);
        eventIntent.putExtra("activitiesToClose", new Class[]{ DeviceDiagnosticsActivity.class, LiveButtonsActivity.class });
        eventIntent.setPackage(getPackageName());
        sendBroadcast(eventIntent);

        SessionHandle target = null;
        for (SessionHandle sessionHandle: sessions) {
            if (sessionHandle != null && connection != null && sessionHandle.getConnection().equals(connection)) {
                target = sessionHandle;
                break;
            }
        }

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Teardown order: stop the controller, mark the connection closed, drop it from the list,
        // refresh the count, cancel its notification, then renumber the remaining sessions.
        if (target != null) {
            target.getController().stop();
            target.getConnection().setClosed(true);
            sessions.remove(target);

            // update session stats with size of list
            SessionStats.getInstance().setSessionCount(sessions.size());
            notificationManager.cancel(target.getNotificationId());
            renumberSessions();
        }

        // Runs whether or not a match was found, so a call made while the list is already empty
        // also stops the service.
        if (sessions.size() <= 0) {
            notificationManager.cancelAll();
            stopSelf();
        }
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Foreground notification id 1 is separate from each session's own notification id.
        startForeground(1, SessionFactory.getInstance(this).createServiceNotification());
    }

    @Override
    public void onDestroy() {
        Log.e("","SERVICE onDestroy");
        // disconnectAll removes every session and sends one close broadcast per session before the
        // foreground notification is dropped.
        disconnectAll();
        stopForeground(true);
        stopSelf();
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Only intents with a "disconnectId" extra are handled; all others fall through to the
        // default return.
        if (intent != null && intent.hasExtra("disconnectId")) {
            int disconnectId = intent.getIntExtra("disconnectId", 0);

            Optional<SessionHandle> sh = sessions.stream().filter(s -> s.getConnection().getId() == disconnectId).findFirst();
            SessionHandle target = sh.orElse(null);
            if (listener != null && target != null) {
                listener.onConnectionRemoved(target.getConnection());
            }
            if (target != null) {
                target.getConnection().setClosed(true);
                removeConnection(target.getConnection());
                for (ConnectionListener cl: listeners) {
                    cl.onConnectionRemoved(target.getConnection());
                }
                if (listener != null) {
                    listener.onConnectionRemoved(target.getConnection());
                }
            }

            // An id that matches no session also cancels all notifications and stops the service,
            // even while other sessions are still open.
            if (sessions.size() <= 0 || target == null) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        Log.e("","SERVICE onTaskRemoved");
        // Callbacks are cleared first so nothing reaches the closing UI. Each connection is then
        // told not to reconnect and is disconnected, but its handle stays in the list.
        listeners.clear();
        listener = null;
        if (sessions != null) {

            for (SessionHandle sessionHandle : sessions) {
                if (sessionHandle != null && sessionHandle.getConnection() != null) {
                    sessionHandle.getConnection().setReconnectEnabled(false);
                    sessionHandle.getConnection().setTaskRemoved(true);
                    sessionHandle.getConnection().disconnect();
                }
            }
        }
        super.onTaskRemoved(intent);
    }

    @Override
    public void onTrimMemory(int level) {
        Log.e("","SERVICE onTrimMemory");
        // Only the two most severe trim levels tear down every session; milder levels just pass
        // through to the superclass.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL || level == TRIM_MEMORY_COMPLETE) {
            disconnectAll();
        }
        super.onTrimMemory(level);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e("","SERVICE onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public boolean stopService(Intent name) {
        Log.e("","SERVICE stopService");
        return super.stopService(name);
    }

    /**
     * Local binder that hands out this service instance.
     */
    public class LocalBinder extends Binder {
        public TerminalSessionKeeperService getService() {
            return TerminalSessionKeeperService.this;
        }
    }

    public interface ConnectionListener {
        void onConnectionAdded(Connection connection);
        void onConnectionRemoved(Connection connection);
    }
}
