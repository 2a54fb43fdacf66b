/*
 * Extends the port handler so a terminal command's output can be streamed as it arrives. When
 * real-time mode is on, each chunk for the current connection is buffered, the echoed command is
 * cut off, and the buffer is scanned for a prompt line. Partial text goes to the update listener.
 * Once a prompt appears, the finished response goes to it, then the tools listener hears that the
 * command is done and the buffer is cleared.
 */
package com.velmetra.bradatia.management.tools;

import android.content.Context;

import com.core.network.ws.ShellRESTService;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.velmetra.bradatia.management.ui.fragment.PortHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public  class ToolsPortHandler extends PortHandler {

    public ToolsPortHandler(PortHandlerListener portHandlerListener, Context context,
            ShellRESTService shellRESTService, RESTShellDevice device, String command) {
        super(portHandlerListener, context, shellRESTService, device, command);
    }

    /**
     * Told once per completed response, only in real-time mode and only after the update listener
     * has received the final text.
     */
    private ToolsPortHandlerListener toolsPortHandlerListener;

    /**
     * Off by default, so the inherited onRouteSet handling applies until a caller turns this on.
     */
    private boolean getRealtimeOutput;

    public void setToolsPortHandlerListener(ToolsPortHandlerListener toolsPortHandlerListener) {
        this.toolsPortHandlerListener = toolsPortHandlerListener;
    }

    public boolean isGetRealtimeOutput() {
        return getRealtimeOutput;
    }

    public void setGetRealtimeOutput(boolean getRealtimeOutput) {
        this.getRealtimeOutput = getRealtimeOutput;
    }

    public interface ToolsPortHandlerListener {
        void onPortHandlerFinished(PortHandler porthandler);
    }

    @Override
    public void onRouteSet(Long routeID, String output) {
        if (!getRealtimeOutput) {
            super.onRouteSet(routeID, output);
            return;
        }
        // Chunks for other routes, or chunks that arrive when no connection is current, are
        // dropped and never reach the buffer.
        if (currentDeviceConnection == null ||
                !routeID.equals(currentDeviceConnection.getConnectionPort()))
            return;
        this.output.append(output);
        // The first chunk after the route is set is only buffered and not reported; reporting
        // starts with the second chunk.
        if (!routeSet) {
            routeSet = true;
            waitingForEndSign = false;
        } else {
            String outputStr = this.output.toString();
            int cmdIndex = outputStr.indexOf(command);
            // The echoed command (at 0 from the second run on, after the first prompt before that)
            // and all before it are not the response: the buffer keeps only what follows it.
            if (cmdIndex >= 0) {
                this.output = new StringBuilder(outputStr.substring(cmdIndex + command.length()));
            }
            // Matches a newline followed by a line that holds a colon and ends in a literal dollar
            // sign. For "\nfile1\nuser@host:~$" the match starts at index 6, so the text reported
            // is "\nfile1\n".
            Pattern pattern = Pattern.compile("\\n.*:.*\\$");
            Matcher matcher = pattern.matcher(this.output.toString());
            if (matcher.find()) {
                waitingForEndSign = false;
                // The lines that came with the prompt are the end of the response.
                if (listener != null) listener.onPortHandlerUpdate(this, this.output.substring(0, matcher.start() + 1));
                if (toolsPortHandlerListener != null)
                    toolsPortHandlerListener.onPortHandlerFinished(this);
                // Runs after both listeners have been called, so they still see this response's
                // text.
                clearOutput();
            } else {
                if (listener != null) listener.onPortHandlerUpdate(this, this.output.toString());
            }
        }
    }
}
