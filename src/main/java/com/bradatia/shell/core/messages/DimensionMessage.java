/*
 * Window-resize message with type fixed to window_resize and size serialized as a two-element
 * array in columns-then-rows order, e.g. 80 columns by 24 rows gives [80, 24].
 */
package com.bradatia.shell.core.messages;

import com.core.network.ws.messages.AbstractMessage;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("UnusedDeclaration")
public class DimensionMessage extends AbstractMessage {

    @Expose
    @SerializedName("type")
    private String type = "window_resize";

    @Expose
    @SerializedName("size")
    Integer[] size;

    public DimensionMessage(Integer cols, Integer rows) {
        this.size = new Integer[]{cols, rows};
    }

}
