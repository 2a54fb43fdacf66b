/*
 * Three result counts from a search response, read through Gson as boxed Integers, so any count
 * missing from the JSON stays null.
 */
package com.core.network.ws.restMessages;

import com.core.network.ws.messages.AbstractMessage;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SearchCounts extends AbstractMessage {

    @Expose
    @SerializedName("final")
    private Integer finalCount;

    public Integer getFinalCount() {
        return finalCount;
    }

    @Expose
    @SerializedName("query")
    private Integer query;

    public Integer getQuery() {
        return query;
    }

    @Expose
    @SerializedName("original")
    private Integer original;

    public Integer getOriginal() {
        return original;
    }
}
