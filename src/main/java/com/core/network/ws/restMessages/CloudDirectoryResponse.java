/*
 * Gson model of a reply carrying a status string and a directory URL under "status" and
 * "directory_url". It has only getters, so values come from parsing.
 */
package com.core.network.ws.restMessages;

import com.core.network.ws.messages.AbstractMessage;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CloudDirectoryResponse extends AbstractMessage{

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("directory_url")
    private String directoryUrl;

    public String getStatus() {
        return status;
    }

    public String getDirectoryUrl() {
        return directoryUrl;
    }

}
