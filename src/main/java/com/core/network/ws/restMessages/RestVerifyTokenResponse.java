/*
 * Token-verification response read through Gson, holding either a token or an error string;
 * isValid treats the response as valid only when no error arrived.
 */
package com.core.network.ws.restMessages;

import com.core.network.ws.messages.AbstractMessage;
import com.google.gson.annotations.SerializedName;

public class RestVerifyTokenResponse extends AbstractMessage {

    @SerializedName("token")
    String token;
    public String getToken() {
        return token;
    }

    @SerializedName("error")
    String error;
    public String getError() {
        return error;
    }

    /**
     * Only checks that error is null; a response with no error and no token still counts as valid.
     */
    public boolean isValid(){
        return error == null;
    }
}
