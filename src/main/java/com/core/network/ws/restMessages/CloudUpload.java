/*
 * Gson model of one upload's state: id, path, creation and expiry times, chunk size, total size,
 * progress, fail code and reason, done and deleted flags, and URL. Every wire field is boxed, so a
 * key absent from the JSON leaves its getter returning null. It appears alone in
 * CloudUploadRequest and keyed in CloudUploadResponse's map.
 */
package com.core.network.ws.restMessages;

import com.core.network.ws.messages.AbstractMessage;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CloudUpload extends AbstractMessage {

    @Expose
    @SerializedName("id")
    private String uploadId;

    @Expose
    @SerializedName("path")
    private String path;

    @Expose
    @SerializedName("created_time")
    private Double createdTime;

    @Expose
    @SerializedName("chunk_size")
    private Long chunkSize;

    @Expose
    @SerializedName("expire_time")
    private Double expireTime;

    @Expose
    @SerializedName("size")
    private Long size;

    @Expose
    @SerializedName("progress")
    private Long progress;

    /**
     * Unlike done and deleted, fail is read as an Integer, so callers test a number rather than a
     * flag.
     */
    @Expose
    @SerializedName("fail")
    private Integer fail;

    @Expose
    @SerializedName("fail_reason")
    private String failReason;

    @Expose
    @SerializedName("done")
    private Boolean done;

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("deleted")
    private Boolean deleted;

    Object attachment;

    public String getUploadId() {
        return uploadId;
    }

    public String getPath() {
        return path;
    }

    public Double getCreatedTime() {
        return createdTime;
    }

    public Long getChunkSize() {
        return chunkSize;
    }

    public Double getExpireTime() {
        return expireTime;
    }

    public Long getSize() {
        return size;
    }

    public Long getProgress() {
        return progress;
    }

    public Integer getFail() {
        return fail;
    }

    public String getFailReason() {
        return failReason;
    }

    public Boolean getDone() {
        return done;
    }

    public String getUrl() {
        return url;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public Object getAttachment() {
        return attachment;
    }

    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }
}
