/*
 * Gson model of a scan result: a root path, a time as a Double, and CloudDirectory listings keyed
 * by string. Fields are read from "root", "time" and "directories". Because the fields are boxed,
 * keys absent from the JSON leave them null.
 */
package com.core.network.ws.restMessages;

import com.core.network.ws.messages.AbstractMessage;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class CloudScanResponse extends AbstractMessage {

    @Expose
    @SerializedName("root")
    private String rootPath;

    @Expose
    @SerializedName("time")
    private Double time;

    @Expose
    @SerializedName("directories")
    private Map<String,CloudDirectory> directories;

    public String getRootPath() {
        return rootPath;
    }

    public Double getTime() {
        return time;
    }

    public Map<String, CloudDirectory> getDirectories() {
        return directories;
    }
}
