/*
 * Runs one shell command on a remote device through a ShellHandler and hands the text output back
 * to a listener. openPort asks the shell layer for the device identity. onIdentityRetrieved stores
 * it and calls callPorts, which fetches a port from the web service and builds the
 * DeviceConnection that every later send and route check uses. Routed data for that port collects
 * in output. The first chunk triggers refresh, which sends the command, and once a prompt-like
 * line arrives, extractCommand cuts out the result. Failures before that only set loadError.
 */
package com.velmetra.bradatia.management.ui.fragment;

import android.content.Context;
import android.util.Log;

import com.core.network.ws.ShellRESTService;
import com.core.network.ws.WsHTTPResponse;
import com.core.network.ws.restMessages.RESTPortsResponse;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.bradatia.shell.core.DeviceConnection;
import com.bradatia.shell.core.M2MCode;
import com.bradatia.shell.core.ShellCommand;
import com.bradatia.shell.core.ShellHandler;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registered as the ShellHandler's listener in the constructor, so the shell callbacks for this
 * device arrive here.
 */
public class PortHandler implements ShellHandler.ShellHandlerListener {

    public interface PortHandlerListener {
        void onPortHandlerUpdate(PortHandler portHandler, String update);
        void onPortHandlerFail(PortHandler portHandler);
    }

    protected RESTShellDevice device;
    protected ShellRESTService shellService;
    protected ShellHandler shellHandler;
    /**
     * Null until callPorts or onPortOpened succeeds; onRouteSet drops all data while it is null.
     */
    protected DeviceConnection currentDeviceConnection;

    protected String currentDeviceIdentity;
    /**
     * Set by the first routed data; close only kills and closes the shell once this is true.
     */
    protected boolean routeSet;
    /**
     * True from the moment refresh sends the command until onRouteSet matches the closing prompt.
     */
    protected boolean waitingForEndSign;
    protected StringBuilder output = new StringBuilder();

    protected PortHandlerListener listener;
    protected String command;

    protected Context context;

    /**
     * Set and never reset by onDisconnected and onError, including a failed ports call; callers
     * read it directly.
     */
    public boolean loadError;

    public PortHandler(PortHandlerListener listener, Context context, ShellRESTService service, RESTShellDevice device, String command) {
        this.shellService = service;
        this.device = device;
        this.listener = listener;
        this.command = command;
        // Only the application context is kept, while the ShellHandler below gets the context as
        // passed in.
        this.context = context.getApplicationContext();

        shellHandler = new ShellHandler(context, device.getSerial(), null);
        shellHandler.addListener(this);
    }

    public ShellHandler getShellHandler() {
        return shellHandler;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    @Override
    public void onIdentityRetrieved(String identity) {
        currentDeviceIdentity = identity;

        callPorts();
    }

    public void openPort() {
        shellHandler.startGetDeviceIdentifier();
    }

    public void callPorts() {
        // Call WS to retrieve bridge port
        final ShellRESTService.M2MServiceType webType = ShellRESTService.M2MServiceType.TERMINAL;

        // Runs on the calling thread and uses the identity stored by onIdentityRetrieved.
        WsHTTPResponse<RESTPortsResponse> portRespRes = shellService.callPorts(device.getPortsUrl(), currentDeviceIdentity, webType);

        if (portRespRes.isValid()) {
            RESTPortsResponse portResponse = portRespRes.getExpectedResponse();

            // A valid response with no body leaves currentDeviceConnection as it was, and no error
            // is raised.
            if (portResponse != null) {
                currentDeviceConnection = new DeviceConnection(currentDeviceIdentity, portResponse.getPort());
            }
        } else {
            onError(new Exception());
        }
    }

    public void close() {
        // A handler whose route never came up is not killed or closed here.
        if (shellHandler != null && routeSet) {
            shellHandler.sendKill(currentDeviceConnection);
            shellHandler.forceClose();
        }
    }

    @Override
    public void onDisconnected(int code, String reason) {
        loadError = true;
    }

    @Override
    public void onError(Exception ex) {
        loadError = true;
    }

    @Override
    public void onTextMessage(String message) {}

    public void refresh() {
        waitingForEndSign = true;
        // The trailing newline makes the remote shell run the line; output is emptied after each
        // matched prompt, so each run starts from an empty buffer.
        shellHandler.sendMessage(new ShellCommand(currentDeviceConnection, M2MCode.REQUEST_SEND, command + "\n"));
    }

    @Override
    public void onPortOpened(String data) {
        try {
            // A port number sent as text replaces the connection built by callPorts; non-numeric
            // data is only logged, and the old connection stays.
            Long result = Long.parseLong(data);

            currentDeviceConnection = new DeviceConnection(currentDeviceIdentity, result);
        } catch (NumberFormatException e) {
            Log.e(this.getClass().getName(), "error", e);
        }
    }

    // clear output
    public void clearOutput() {
        output = new StringBuilder();
    }

    /**
     * Returns null when nothing is buffered, the echoed command is absent, or no carriage return
     * follows it. Example with command "ls" and output "ls\r\na\r\nu@h:~$ ": the text after the
     * echo, minus its last character, is "\r\na\r\nu@h:~$". The last "\r" is at index 3, the
     * prompt line is blanked, and cutting at 3 and trimming gives "a".
     */
    public synchronized String extractCommand(String command) {
        if (output.length() <= 0) return null;

        Log.e("", "extracting command " + command);

        String rawOutput = output.toString();
        int commandIndex = rawOutput.indexOf(command);

        if (commandIndex < 0) return null;

        // Drops the buffer's final character as well as everything up to and including the echoed
        // command.
        String result = rawOutput.substring(commandIndex + command.length(), rawOutput.length()-1);
        int terminalIndex = result.lastIndexOf("\r");

        if (terminalIndex < 0) return null;

        String[] resultParts = result.split("\n");
        // The last line is the prompt that ended the output, so it is emptied before the cut.
        resultParts[resultParts.length - 1] = "";
        result = Joiner.on("\n").join(resultParts);

        result = result.substring(0, terminalIndex).trim();

        // Only a successful extraction empties the buffer; the null returns above leave it intact.
        output = new StringBuilder();

        return result;
    }

    @Override
    public void onRouteSet(Long connectionPort, String data) {
        // Data for other ports, or data that arrives before a connection exists, is ignored and
        // not buffered.
        if (currentDeviceConnection == null) return;
        if (!connectionPort.equals(currentDeviceConnection.getConnectionPort())) return;

        output.append(data);

        // The first routed data shows the route is up, so the command is sent only then. That data
        // (a banner or the first prompt) is dropped, so its prompt does not end the command's output.
        if (!routeSet) {
            routeSet = true;
            clearOutput();
            refresh();
        } else {
            // Matches a newline followed by a line that holds a colon and later a dollar sign, the
            // usual shape of a shell prompt; until it appears, chunks keep accumulating.
            Pattern p = Pattern.compile("\\n.*:.*\\$");
            Matcher m = p.matcher(output.toString());

            if (m.find()) {
                waitingForEndSign = false;
                String commandToProcess = extractCommand(command);

                clearOutput();

                // A null or empty extraction, for example when the echo was not found, is reported
                // as a failure instead of an update.
                if (listener != null && !Strings.isNullOrEmpty(commandToProcess)) {
                    listener.onPortHandlerUpdate(this, commandToProcess);
                } else if (listener != null) {
                    listener.onPortHandlerFail(this);
                }
            }
        }
    }

    @Override
    public void onControl(Long connectionPort, String controlData) {

    }
}
