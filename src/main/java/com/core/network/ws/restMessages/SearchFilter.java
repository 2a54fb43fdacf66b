/*
 * One search filter from a REST response, read through Gson: a key, a display label and a nested
 * list of string lists. This class does not interpret the shape of the inner lists.
 */
package com.core.network.ws.restMessages;

import com.core.network.ws.messages.AbstractMessage;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchFilter extends AbstractMessage {

    @Expose
    @SerializedName("key")
    private String key;

    public String getKey() {
        return key;
    }

    @Expose
    @SerializedName("label")
    private String label;

    public String getLabel() {
        return label;
    }

    /**
     * Each inner list is a separate List of String, and the whole value is null when the key is
     * absent.
     */
    @Expose
    @SerializedName("values")
    private List<List<String>> values;

    public List<List<String>> getValues() {
        return values;
    }
}
