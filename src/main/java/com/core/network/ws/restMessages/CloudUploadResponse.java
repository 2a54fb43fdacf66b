/*
 * Gson model of a status string plus uploads keyed by string from the "uploads" JSON object.
 * Declaring HashMap makes Gson build that concrete map. A missing key leaves it null.
 */
package com.core.network.ws.restMessages;

import com.core.network.ws.messages.AbstractMessage;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class CloudUploadResponse extends AbstractMessage {

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("uploads")
    private HashMap<String, CloudUpload> uploads;

    public String getStatus() {
        return status;
    }

    public HashMap<String, CloudUpload> getUploads() {
        return uploads;
    }
}
