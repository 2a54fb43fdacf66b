/*
 * Bundles one outgoing message: the target DeviceConnection, the M2MCode and an optional text
 * payload. M2MSocketConnector encodes all three into a single frame and drops commands that lack a
 * connection port.
 */
package com.bradatia.shell.core;

// Commands for the remote shell
public class ShellCommand {

    private DeviceConnection connection;
    private M2MCode commandCode;
    private String commandContent;

    public ShellCommand(DeviceConnection connection, M2MCode code, String content){
        this.connection = connection;
        this.commandCode = code;
        this.commandContent = content;
    }

    public DeviceConnection getConnection() {
        return connection;
    }

    public M2MCode getCommandCode() {
        return commandCode;
    }

    public String getCommandContent() {
        return commandContent;
    }
}
