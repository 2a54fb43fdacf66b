/*
 * Pairs a remote device's identity string with the port number that a ShellCommand carries; both
 * values are set once in the constructor and are only read afterwards.
 */
package com.bradatia.shell.core;

// Class for connection with the device
public class DeviceConnection {

    private String deviceIdentity;
    private Long connectionPort;

    public DeviceConnection(String identity, Long port){
        deviceIdentity = identity;
        connectionPort = port;
    }

    public String getDeviceIdentity() {
        return deviceIdentity;
    }

    public Long getConnectionPort() {
        return connectionPort;
    }

}
