/*
 * Login response read through Gson: the token string and a Boolean under the JSON key "2fa";
 * either is null when its key is absent.
 */
package com.core.network.ws.restMessages;

import com.core.network.ws.messages.AbstractMessage;
import com.google.gson.annotations.SerializedName;

public class RestLoginResponse extends AbstractMessage {

    @SerializedName("token")
    String token;

    public String getToken() {
        return token;
    }

    /**
     * The JSON key starts with a digit, so the field name differs from it; the value is null when
     * the server omits the key.
     */
    @SerializedName("2fa")
    Boolean authyToken;

    public Boolean getAuthyToken() {
        return authyToken;
    }
}
