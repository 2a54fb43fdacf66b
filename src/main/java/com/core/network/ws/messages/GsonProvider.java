/*
 * Lazily creates two shared Gson instances, one per direction. The outbound instance writes only
 * @Expose fields. The inbound instance reads every field. Neither escapes HTML characters.
 */
package com.core.network.ws.messages;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonProvider {

    private static Gson _outGson;
    private static Gson _inGson;

    public static Gson getOut() {
        if (_outGson == null) {
            _outGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().disableHtmlEscaping().create();
        }
        return _outGson;
    }

    public static Gson getIn() {
        if (_inGson == null) {
            _inGson = new GsonBuilder().disableHtmlEscaping().create();
        }
        return _inGson;
    }

}
