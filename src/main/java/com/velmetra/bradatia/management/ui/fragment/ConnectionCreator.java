/*
 * Opens a shell session to one device and reports the outcome to a single listener. go() creates
 * an M2MSocketConnector for the device serial and starts connecting. onConnected then builds a
 * SingleSocketShellHandler on that connector and sends the hello message. onIdentityRetrieved asks
 * the REST service for the terminal port of the first identity and builds the DeviceConnection
 * from it, and onRouteSet reports success once. Disconnects and errors report onFail, and close()
 * ends the session.
 */
package com.velmetra.bradatia.management.ui.fragment;

import android.content.Context;

import com.core.network.ws.ShellRESTService;
import com.core.network.ws.WsHTTPResponse;
import com.core.network.ws.restMessages.RESTPortsResponse;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.bradatia.shell.core.DeviceConnection;
import com.bradatia.shell.core.M2MSocketConnector;
import com.bradatia.shell.core.ShellHandler;
import com.bradatia.shell.core.SingleSocketShellHandler;

import java.util.List;

public class ConnectionCreator implements ShellHandler.ShellHandlerListener, M2MSocketConnector.ConnectorListener {

    private Context context;

    private M2MSocketConnector connector;

    private SingleSocketShellHandler shellHandler;

    private String currentDeviceIdentity;
    private DeviceConnection currentDeviceConnection;

    private RESTShellDevice device;
    private ConnectionCreatorListener listener;
    private ShellRESTService shellService;

    public interface ConnectionCreatorListener {
        void onConnected(ConnectionCreator creator);

        void onFail(ConnectionCreator creator);
    }

    public ConnectionCreator(ConnectionCreatorListener listener, Context context, RESTShellDevice device, ShellRESTService shellService) {
        this.device = device;
        this.context = context;
        this.shellService = shellService;
        this.listener = listener;
    }

    /**
     * The getters return null until this has run and the matching callbacks have arrived.
     */
    public void go() {
        connector = new M2MSocketConnector(context, device.getSerial(), null);
        connector.addListener(this);
        connector.doConnect();

    }

    public M2MSocketConnector getConnector() {
        return connector;
    }

    public String getCurrentDeviceIdentity() {
        return currentDeviceIdentity;
    }

    public SingleSocketShellHandler getShellHandler() {
        return shellHandler;
    }

    public DeviceConnection getCurrentDeviceConnection() {
        return currentDeviceConnection;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onRouteSet(Long id, String jsonResponse) {
        // Only the first route notifies the listener.
        if (connectedReported) {
            return;
        }

        connectedReported = true;
        if (listener != null) {
            listener.onConnected(this);
        }
    }

    @Override
    public void onPortOpened(String response) {

    }

    @Override
    public void onControl(Long serialId, String identity) {

    }

    /**
     * Never reset, so each instance reports onConnected at most once, however many routes are set.
     */
    private boolean connectedReported = false;

    @Override
    public void onIdentityRetrieved(String identity) {
        // Only the first identity is kept, so the port lookup runs once per instance.
        if (currentDeviceIdentity != null) {
            return;
        }

        currentDeviceIdentity = identity;

        // callPorts returns its response directly, so this callback waits for the REST call to
        // finish.
        WsHTTPResponse<RESTPortsResponse> response = shellService.callPorts(device.getPortsUrl(), currentDeviceIdentity, ShellRESTService.M2MServiceType.TERMINAL);

        if (response.isValid()) {
            RESTPortsResponse portsResponse = response.getExpectedResponse();
            // A valid response without a body leaves currentDeviceConnection null and reports
            // neither success nor failure.
            if (portsResponse != null) {
                currentDeviceConnection = new DeviceConnection(currentDeviceIdentity, portsResponse.getPort());
            }
        } else {
            // The listener hears onFail before the socket is closed.
            onError(new Exception());
            shellHandler.closeSocket();
        }
    }

    /**
     * Does nothing if onConnected never ran. The kill is sent only when a port connection was
     * built, and the socket is closed either way.
     */
    public void close() {
        if (shellHandler != null) {
            if (currentDeviceConnection != null) {
                shellHandler.sendKill(currentDeviceConnection);
            }
            shellHandler.closeSocket();
        }
    }

    @Override
    public void onMessageReceived(List<Object> message) {

    }

    @Override
    public void onTextMessage(String message) {

    }

    @Override
    public void onTextMessageReceived(String message) {

    }

    /**
     * Disconnects and errors both map to onFail, so a listener may receive onFail more than once
     * for one attempt.
     */
    @Override
    public void onDisconnected(int code, String reason) {
        if (listener != null) {
            listener.onFail(this);
        }
    }

    @Override
    public void onError(Exception error) {
        if (listener != null) {
            listener.onFail(this);
        }
    }

    @Override
    public void onConnected() {
        // Each connect callback creates a new handler and replaces the previous one, which is the
        // handler close() later acts on.
        shellHandler = new SingleSocketShellHandler(context, connector);
        shellHandler.addListener(this);
        shellHandler.sayHelloToM2M();
    }
}
