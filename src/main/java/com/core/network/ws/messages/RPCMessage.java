/*
 * Base JSON-RPC message fields for Gson. The version and id default to "2.0" and 1, and there is
 * an optional cache token.
 */
package com.core.network.ws.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RPCMessage extends AbstractMessage{
	@Expose
	@SerializedName("jsonrpc")
	private String rpcVersion = "2.0";
	@Expose
	@SerializedName("id")
    protected Long id = 1L;
    private boolean retry;

    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    @Expose
    @SerializedName("cache_token")
    private String cacheToken;
    @SerializedName("cached")
    private Boolean cached;

    public String getCacheToken() {
        return cacheToken;
    }

    public void setCacheToken(String cacheToken) {
        this.cacheToken = cacheToken;
    }

    public Boolean getCached() {
        return cached;
    }

}
