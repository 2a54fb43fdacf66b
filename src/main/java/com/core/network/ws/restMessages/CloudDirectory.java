/*
 * Gson model of one directory listing, used as the values of CloudScanResponse's directories map.
 * dirs holds names, and each files entry is a JSON array read as String[].
 */
package com.core.network.ws.restMessages;

import com.core.network.ws.messages.AbstractMessage;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CloudDirectory extends AbstractMessage{

    @Expose
    @SerializedName("dirs")
    private List<String> dirs;

    @Expose
    @SerializedName("files")
    private List<String[]> files;

    public List<String> getDirs() {
        return dirs;
    }

    public List<String[]> getFiles() {
        return files;
    }
}
