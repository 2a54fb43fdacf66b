/*
 * Pairs a service name with a port number read from "service" and "port". The fields have no
 * @Expose, so serialize omits both while inbound parsing still fills them.
 */
package com.core.network.ws.restMessages;

import com.core.network.ws.messages.AbstractMessage;
import com.google.gson.annotations.SerializedName;

public class RESTPortsResponse extends AbstractMessage{

    @SerializedName("service")
    String service;

    @SerializedName("port")
    Long port;

    public Long getPort() {
        return port;
    }

    public String getService() {
        return service;
    }
}
