/*
 * Builds a request from a free-form parameter map instead of typed fields. serialize is overridden
 * to write only params, so createBody sends the map as a UTF-8 JSON body. skipAuth is only carried
 * for callers to read.
 */
package com.core.network.ws.messages;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class GenericRESTMessage extends AbstractMessage {

    protected Map<String, Object> params;
    private boolean skipAuth;

    /**
     * Creates the map on first use. A repeated key replaces the earlier value. Returning this
     * allows chained calls.
     */
    public GenericRESTMessage addParam(String field,Object value){
        if(params==null) params = new HashMap<>();
        params.put(field,value);
        return this;
    }

    public void setMessageAsParams(AbstractMessage message){
        // The message is round-tripped through JSON, so only its @Expose fields become entries.
        // This replaces any earlier params, and params becomes null if parsing fails.
        params = fromJsonString(message.serialize(), new TypeToken<Map<String,Object>>(){}.getType());
    }

    @Override
    public String serialize() {
        // With no params set, params is null and Gson writes the literal null.
        return GsonProvider.getOut().toJson(params);
    }

    public RequestBody createBody(){
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), serialize());
    }

    public boolean isSkipAuth() {
        return skipAuth;
    }

    public void setSkipAuth(boolean skipAuth) {
        this.skipAuth = skipAuth;
    }
}
