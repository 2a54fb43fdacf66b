/*
 * Adapts one M2MSocketConnector to a set of ShellHandler listeners. The constructor registers this
 * handler as the connector's listener. Outgoing requests (join, connect, shell commands, close,
 * kill) are forwarded to the connector. Each incoming list message is decoded by its leading
 * numeric code into listener callbacks. The awaitedIdentity field is set by the first identity
 * message and cleared when a port opens, and every dispatch loop iterates over a fresh copy of the
 * listener list.
 */
package com.bradatia.shell.core;

import android.content.Context;
import android.util.Log;

import com.core.common.Logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SingleSocketShellHandler implements M2MSocketConnector.ConnectorListener {

    public interface SingleSocketShellHandlerListener {
        void onDisconnected(int code, String reason);

        void onIdentityRetrieved(String result);
        void onPortOpened(String term);
        void onRouteSet(Long id, String command);
        void onError(Exception error);
    }

    private M2MSocketConnector connector;
    /**
     * The list is synchronized and add/remove are synchronized as well. Dispatch copies the list
     * first, so a callback that adds or removes a listener does not disturb the loop in progress.
     */
    private List<ShellHandler.ShellHandlerListener> listeners = Collections.synchronizedList(new ArrayList<ShellHandler.ShellHandlerListener>());
    private M2MSocketConnector.PingListener pingListener;
    /**
     * Holds the identity from the first SET_IDENTITY message. While it is non-null, later identity
     * messages are ignored, and NOTIFY_OPEN resets it to null so the next one is reported again.
     */
    private String awaitedIdentity;

    public M2MSocketConnector.PingListener getPingListener() {
        return pingListener;
    }

    public void setPingListener(M2MSocketConnector.PingListener pingListener) {
        this.pingListener = pingListener;
    }

    /**
     * Registering here means connector events reach this handler as soon as it is built. Events
     * that arrive before any listener is added go to an empty list.
     */
    public SingleSocketShellHandler(Context context, M2MSocketConnector connector) {

        this.connector = connector;
        this.connector.addListener(this);
    }

    public synchronized void addListener(ShellHandler.ShellHandlerListener listener) {
        this.listeners.add(listener);
    }

    public synchronized void removeListener(ShellHandler.ShellHandlerListener listener) {
        this.listeners.remove(listener);
    }

    public void sayHelloToM2M() {
        connector.sendMessage(M2MCode.REQUEST_JOIN);
    }

    /**
     * Only opens the connection; no identity request is sent by this method.
     */
    public void startGetDeviceIdentifier() {
        connector.doConnect();
    }

    public void sendMessage(ShellCommand message) {
        connector.sendMessage(message);
    }

    /**
     * call it explicitly to end the connection
     */
    public synchronized void closeSocket() {
        connector.disconnect();
    }

    /**
     * send a request to close the port of the given connection
     */
    public synchronized void closePort(DeviceConnection id) {
        ShellCommand command = new ShellCommand(id, M2MCode.REQUEST_CLOSE, null);
        connector.sendMessage(command);
    }

    public synchronized void sendKill(DeviceConnection id) {
        // The single byte is converted with the platform default charset into a one-character
        // string and sent as a REQUEST_SEND payload for the given connection.
        byte[] command = {0x03};
        String commandStr = new String(command);
        sendMessage(new ShellCommand(id, M2MCode.REQUEST_SEND, commandStr));
    }

    @Override
    public synchronized void onMessageReceived(List<Object> message) {
        // Empty messages are dropped before logging. A first element that is not a Long, or a code
        // matching no branch, is ignored without effect.
        if (message.size() <= 0) return;

        // Logs every element joined by ";", e.g. [5, "x"] gives "5;x;" followed by CRLF.
        if (Logging.LOG_API_CALLS){
            StringBuilder builder = new StringBuilder();
            for (Object obj : message) {
                builder.append(String.valueOf(obj)).append(";");
            }
            Log.e("M2Mx RECEIVED", builder.append("\r\n").toString());

        }
        Object firstElement = message.get(0);
        if (firstElement instanceof Long) {
            Long code = (Long) firstElement;

            if (M2MCode.SET_IDENTITY.compareCode(code)) {
                // An identity message with no payload leaves awaitedIdentity unchanged.
                if (message.size() <= 1) {
                    return;
                }

                if (awaitedIdentity == null) {
                    // String.valueOf turns any payload type into text, e.g. a Long 42 becomes "42"
                    // and a null element becomes "null".
                    awaitedIdentity = String.valueOf(message.get(1));
                    ArrayList<ShellHandler.ShellHandlerListener> list = new ArrayList<>(this.listeners);
                    for (ShellHandler.ShellHandlerListener listener : list) {
                        listener.onIdentityRetrieved(awaitedIdentity);
                    }
                }

            } else if (M2MCode.WELCOME.compareCode(code)) {


            } else if (M2MCode.NOTIFY_OPEN.compareCode(code)) {
                final String tty = String.valueOf(message.get(1));
                // Clearing here re-arms identity reporting for the next SET_IDENTITY.
                awaitedIdentity = null;
                ArrayList<ShellHandler.ShellHandlerListener> list = new ArrayList<>(this.listeners);
                for (ShellHandler.ShellHandlerListener listener : list) {
                    listener.onPortOpened(tty);
                }

            } else if (M2MCode.NOTIFY_CLOSE.compareCode(code)) {
                ArrayList<ShellHandler.ShellHandlerListener> list = new ArrayList<>(this.listeners);
                for (ShellHandler.ShellHandlerListener listener : list) {
                    // Code 1 and the reason text are fixed; nothing after the code in the message
                    // is read.
                    listener.onDisconnected(1, "Close requested");
                }

            } else if (M2MCode.ROUTE.compareCode(code)) {
                // Any Number is accepted and narrowed with longValue, so 7.0 becomes 7. The third
                // element is passed on as text.
                final Number tty = (Number) message.get(1);
                final String command = String.valueOf(message.get(2));
                ArrayList<ShellHandler.ShellHandlerListener> list = new ArrayList<>(this.listeners);
                for (ShellHandler.ShellHandlerListener listener : list) {
                    listener.onRouteSet(tty.longValue(), command);
                }

            }else if (M2MCode.ROUTE_CONTROL.compareCode(code)) {
                final Number tty = (Number) message.get(1);
                final String command = String.valueOf(message.get(2));
                ArrayList<ShellHandler.ShellHandlerListener> list = new ArrayList<>(this.listeners);
                for (ShellHandler.ShellHandlerListener listener : list) {
                    listener.onControl(tty.longValue(), command);
                }
            }
        }
    }

    @Override
    public void onTextMessageReceived(String message) {

    }

    @Override
    public void onConnected() {

    }

    /**
     * Connector disconnects keep their original code and reason, unlike NOTIFY_CLOSE, which always
     * reports code 1.
     */
    @Override
    public synchronized void onDisconnected(int code, String reason) {
        ArrayList<ShellHandler.ShellHandlerListener> list = new ArrayList<>(this.listeners);
        for (ShellHandler.ShellHandlerListener listener : list) {
            listener.onDisconnected(code, reason);
        }
    }

    @Override
    public synchronized void onError(Exception error) {
        ArrayList<ShellHandler.ShellHandlerListener> list = new ArrayList<>(this.listeners);
        for (ShellHandler.ShellHandlerListener listener : list) {
            listener.onError(error);
        }
    }
}
