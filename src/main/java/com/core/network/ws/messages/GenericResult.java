/*
 * A JSON-RPC reply whose "result" field Gson maps into the field typed by the type parameter.
 */
package com.core.network.ws.messages;

import com.google.gson.annotations.SerializedName;

public class GenericResult<ResponseType> extends RPCMessage{
    @SerializedName("result")
    protected ResponseType result;

    public ResponseType getResult() {
        return result;
    }
}
