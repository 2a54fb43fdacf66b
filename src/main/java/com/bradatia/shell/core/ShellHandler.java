/*
 * Runs a remote shell session on top of one M2MSocketConnector and turns its frames into
 * ShellHandlerListener callbacks. startGetDeviceIdentifier connects; once the socket reports that
 * it is connected, a REQUEST_JOIN is sent, and until then sendMessage discards commands. Decoded
 * frames are dispatched by their leading code. SET_IDENTITY reports the device identity and
 * NOTIFY_OPEN reports an opened port. ROUTE and ROUTE_CONTROL deliver output and control text for
 * a port, and NOTIFY_CLOSE reports a disconnect. Text frames, socket disconnects and errors are
 * passed straight through to every listener.
 */
package com.bradatia.shell.core;

import android.content.Context;
import android.util.Log;

import com.core.common.Logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShellHandler implements M2MSocketConnector.ConnectorListener {

    /**
     * Sent as the first input of a session to set the terminal type and clear the screen.
     */
    private static final String INITIAL_MESSAGE = "export TERM=xterm-256color\nclear\n";
    private static final String INITIAL_RESPONSE_1 = "export TERM=xterm-256color";
    private static final String INITIAL_RESPONSE_2 = "clear";

    private M2MSocketConnector connector;
    /**
     * True from startGetDeviceIdentifier until the first onConnected. While it is set,
     * sendMessage, and so also sendInitialMessage and sendKill, do nothing.
     */
    private boolean awaitingConnection;
    private M2MSocketConnector.PingListener pingListener;

    public interface ShellHandlerListener {
        void onControl(Long port, String message);
        void onTextMessage(String message);
        void onIdentityRetrieved(String id);
        void onPortOpened(String port);
        void onDisconnected(int error, String reason);
        void onRouteSet(Long port, String message);
        void onError(Exception e);
    }

    /**
     * Holds the first identity received. Later SET_IDENTITY frames are ignored until NOTIFY_OPEN
     * resets this to null.
     */
    private String awaitedIdentity;

    private List<ShellHandlerListener> listeners;

    public ShellHandler(Context ctx, String identity, String serviceUrl){
        listeners = Collections.synchronizedList(new ArrayList<ShellHandlerListener>());
        // Registering in the constructor means the handler is already listening before any
        // doConnect call.
        connector = new M2MSocketConnector(ctx, identity, serviceUrl);
        connector.addListener(this);
    }

    public void setPingListener(M2MSocketConnector.PingListener listener) { this.pingListener = listener; }

    public M2MSocketConnector.PingListener getPingListener() { return pingListener;}

    public void addListener(ShellHandlerListener listener){
        listeners.add(listener);
    }

    public void removeListener(ShellHandlerListener listener){
        listeners.remove(listener);
    }

    public void startGetDeviceIdentifier(){
        awaitingConnection = true;
        connector.doConnect();
    }

    public void sendInitialMessage(DeviceConnection connection){
        ShellCommand m = new ShellCommand(
                connection,
                M2MCode.REQUEST_SEND,
                INITIAL_MESSAGE
        );
        // Goes through sendMessage, so it is dropped if called before the connection is up.
        sendMessage(m);
    }

    public void sendMessage(ShellCommand message){
        if(awaitingConnection){
            return;
        }
        connector.sendMessage(message);
    }

    public void forceClose(){
        connector.disconnect();
    }

    /**
     * Unlike sendMessage, this skips the awaitingConnection check. It writes REQUEST_CLOSE with
     * null content for the connection's port, then closes the socket.
     */
    public void close(DeviceConnection connection){
        ShellCommand message = new ShellCommand(
                connection,
                M2MCode.REQUEST_CLOSE,
                null
        );
        connector.sendMessage(message);
        connector.disconnect();
    }

    public synchronized void sendKill(DeviceConnection connection){
        // Ctrl+C (ETX) interrupts the remote process
        byte b = (byte)3;
        String control = new String(new byte[] {b});

        ShellCommand message = new ShellCommand(
                connection,
                M2MCode.REQUEST_SEND,
                control
        );
        sendMessage(message);
    }

    @Override
    public synchronized void onMessageReceived(List<Object> components) {
        // Empty frames are ignored before the code is read.
        if(components.size() <= 0){
            return;
        }

        if(Logging.LOG_API_CALLS){
            StringBuilder sb = new StringBuilder();
            for(Object iobj : components){
                sb.append(String.valueOf(iobj)).append(";");
            }
            Log.e("M2Mx RECEIVED", sb.append("\r\n").toString());
        }

        // Code is always first and may not exist.
        Long code = null;
        Object c = components.get(0);
        // A null code matches no branch below, because compareCode(null) is false, so such a frame
        // is silently ignored.
        if(c instanceof Long) { code = (Long) c; }

        // IF identity got
        if(M2MCode.SET_IDENTITY.compareCode(code)){
            // Needs a second element for the identity and only accepts it while none is held, e.g.
            // [9, "dev1"] reports dev1 once.
            if(components.size() > 1 && awaitedIdentity == null){
                awaitedIdentity = String.valueOf(components.get(1));

                List<ShellHandlerListener> list = new ArrayList<>(listeners);
                for(ShellHandlerListener l : list){
                    l.onIdentityRetrieved(awaitedIdentity);
                }
            }
        }
        // IF welcome received, nothing to do
        else if(M2MCode.WELCOME.compareCode(code)){
        }
        // IF connection lost
        else if(M2MCode.NOTIFY_CLOSE.compareCode(code)){
            List<ShellHandlerListener> list = new ArrayList<>(listeners);
            for(ShellHandlerListener l : list){
                l.onDisconnected(-1, "Connection lost");
            }
        }
        // IF connection succeeded
        else if(M2MCode.NOTIFY_OPEN.compareCode(code)){
            // The port is read from the second element and passed on as text. Clearing
            // awaitedIdentity lets the next SET_IDENTITY be reported again.
            String port = String.valueOf(components.get(1));
            awaitedIdentity = null;
            List<ShellHandlerListener> list = new ArrayList<>(listeners);
            for(ShellHandlerListener l : list){
                l.onPortOpened(port);
            }
        }
        // IF close acknowledged on port
        else if(M2MCode.NOTIFY_CLOSE.compareCode(code) ){
            List<ShellHandlerListener> list = new ArrayList<>(listeners);
            for(ShellHandlerListener l : list){
                l.onDisconnected(1, "Close requested");
            }
        }
        // IF route set on port's output
        else if(M2MCode.ROUTE.compareCode(code)){
            // The port may be decoded as any Number, so it is converted to long; element 2 is the
            // output text, e.g. [6, 5, "ls\n"] calls onRouteSet(5, "ls\n").
            Long port = ((Number) components.get(1)).longValue();
            String message = String.valueOf(components.get(2));

            List<ShellHandlerListener> list = new ArrayList<>(listeners);
            for(ShellHandlerListener l : list){
                l.onRouteSet(port, message);
            }
        }
        else if(M2MCode.ROUTE_CONTROL.compareCode(code)){
            // Uses the same layout as ROUTE, but is delivered through onControl.
            Long port = ((Number) components.get(1)).longValue();
            String message = String.valueOf(components.get(2));

            List<ShellHandlerListener> list = new ArrayList<>(listeners);
            for(ShellHandlerListener l : list){
                l.onControl(port, message);
            }
        }

    }

    @Override
    public void onTextMessageReceived(String message){
        List<ShellHandlerListener> list = new ArrayList<>(listeners);
        for(ShellHandlerListener l : list){
            l.onTextMessage(message);
        }
    }

    @Override
    public void onConnected() {
        if(awaitingConnection) {
            // REQUEST_JOIN is only sent for a connection opened by startGetDeviceIdentifier. The
            // flag is cleared either way, so later commands are let through.
            connector.sendMessage(M2MCode.REQUEST_JOIN);
        }
        awaitingConnection = false;
    }

    @Override
    public synchronized void onDisconnected(int errorCode, String reason) {
        List<ShellHandlerListener> list = new ArrayList<>(listeners);
        for(ShellHandlerListener l : list){
            l.onDisconnected(errorCode, reason);
        }
    }

    @Override
    public synchronized void onError(Exception error) {
        List<ShellHandlerListener> list = new ArrayList<>(listeners);
        for(ShellHandlerListener l : list){
            l.onError(error);
        }
    }

}
