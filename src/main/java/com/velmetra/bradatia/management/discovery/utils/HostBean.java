/*
 * Holds what the discovery learned about one host: its address, its name, its MAC and vendor, its
 * probe time and its open ports. It also carries a flag, kept private behind accessors, that marks
 * a default-credentials attempt on the host.
 */
package com.velmetra.bradatia.management.discovery.utils;

import com.core.network.ws.messages.AbstractMessage;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * One host found by the discovery. It travels to the details screen as JSON (serialize and
 * fromJsonString), so every field the screens read is marked @Expose.
 */
public class HostBean extends AbstractMessage {

    /** The Wi-Fi gateway; the host list shows it with the router icon. */
    public static final int TYPE_GATEWAY = 0;
    /**
     * A new host counts as a computer until it is set to TYPE_GATEWAY.
     */
    public static final int TYPE_COMPUTER = 1;

    @Expose
    public int deviceType = TYPE_COMPUTER;

    @Expose
    public String ipAddress;

    /**
     * Name from the saved names or reverse DNS; equals ipAddress when neither gave one.
     */
    @Expose
    public String hostname;

    /**
     * Never null: "00:00:00:00:00:00" while the MAC is unknown.
     */
    @Expose
    public String hardwareAddress = "00:00:00:00:00:00";

    @Expose
    public String nicVendor;

    /**
     * Milliseconds the host took to answer the discovery probe.
     */
    @Expose
    public int responseTime;

    /**
     * Starts as an empty list rather than null when the object is constructed.
     */
    @Expose
    public List<Integer> portsOpen = new ArrayList<>();

    /**
     * Exposed like the public fields, so the flag is kept in the JSON form as well.
     */
    @Expose
    private boolean tryingDefaultCredentials;

    public boolean isTryingDefaultCredentials() {
        return tryingDefaultCredentials;
    }

    public void setTryingDefaultCredentials(boolean tryingDefaultCredentials) {
        this.tryingDefaultCredentials = tryingDefaultCredentials;
    }
}
