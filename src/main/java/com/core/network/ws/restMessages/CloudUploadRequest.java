/*
 * Gson model pairing a status string with a single CloudUpload under "upload". The nested object
 * is parsed with the same Gson instance and rules.
 */
package com.core.network.ws.restMessages;

import com.core.network.ws.messages.AbstractMessage;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CloudUploadRequest extends AbstractMessage{

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("upload")
    private CloudUpload upload;

    public String getStatus() {
        return status;
    }

    public CloudUpload getUpload() {
        return upload;
    }
}
