/*
 * Listener to which a Connector reports each command's stdout chunks, stderr text, errors and exit
 * status.
 */
package com.velmetra.bradatia.management.installer;

public interface ConnectorCallbacks {
    void onCommandResponse(ConnectorCommand c, String s);
    void onCommandError(ConnectorCommand c, Exception e);
    void onCommandExtOutput(ConnectorCommand cmd, String s);
    void onCommandExit(ConnectorCommand c, int exitCode);
}
