/*
 * Gson-mapped device event carrying an event name, device serial, session, free-text message and
 * optional upload data under the JSON keys named by @SerializedName. The fields are
 * package-private and read-only through getters, so values only arrive through deserialization or
 * code in this package. Because every field is marked @Expose, all of them take part even when
 * Gson is set to skip fields without that annotation.
 */
package com.bradatia.shell.core.messages;

import com.core.network.ws.messages.AbstractMessage;
import com.core.network.ws.restMessages.CloudUpload;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("UnusedDeclaration")
public class DeviceEvent extends AbstractMessage {

    /**
     * Known values for the "event" key held in eventName. The class itself never checks eventName
     * against them.
     */
    public static final String EVENT_NAME_LOG = "log";

    public static final String EVENT_NAME_ONLINE = "online";

    public static final String EVENT_NAME_OFFLINE = "offline";

    public static final String EVENT_NAME_ADDED = "added";

    public static final String EVENT_NAME_UPDATED = "updated";

    public static final String EVENT_NAME_DELETED = "deleted";

    public static final String EVENT_NAME_UPLOAD_NEW = "upload:new";

    public static final String EVENT_NAME_UPLOAD_UPDATE = "upload:update";

    public static final String EVENT_NAME_UPLOAD_DELETE = "upload:delete";

    public static final String EVENT_NAME_UPLOAD_SCAN = "upload:scan";

    @Expose
    @SerializedName("message")
    String message;

    @Expose
    @SerializedName("event")
    String eventName;

    @Expose
    @SerializedName("device")
    String deviceSerial;

    @Expose
    @SerializedName("session")
    String session;

    /**
     * Decoded by Gson as a nested CloudUpload object, and left null when the key is absent.
     */
    @Expose
    @SerializedName("upload")
    CloudUpload upload;

    @Expose
    @SerializedName("upload_id")
    String uploadId;

    public String getEventName() {
        return this.eventName;
    }

    public String getDeviceSerial() {
        return this.deviceSerial;
    }

    public String getMessage() {
        return this.message;
    }

    @Override
    public String toString() {
        // Delegates to the inherited serialize instead of listing fields.
        return this.serialize();
    }

    public String getSession() {
        return session;
    }

    public CloudUpload getUpload() {
        return upload;
    }

    public String getUploadId() {
        return uploadId;
    }

}
