/*
 * Base type for JSON messages. serialize writes through GsonProvider's outbound Gson, which keeps
 * only @Expose fields. The static fromJsonString overloads parse through the inbound Gson and
 * return null when parsing fails, logging the error only when Logging.LOG_API_CALLS is set.
 */
package com.core.network.ws.messages;

import android.util.Log;

import com.core.common.Logging;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class AbstractMessage {

    protected Type listStringType = new TypeToken<ArrayList<String>>(){}.getType();

    public String serialize() {
        return GsonProvider.getOut().toJson(this);
    }

    public static String serialize(Object o) {
        return GsonProvider.getOut().toJson(o);
    }

    /**
     * Taking a Type lets callers ask for generic targets such as Map<String,Object>. Any exception
     * yields null rather than propagating.
     */
    public static <T> T fromJsonString(String json, Type type) {
        T value = null;
        try {
            value = GsonProvider.getIn().fromJson(json, type);
        } catch (JsonParseException e) {
            if (Logging.LOG_API_CALLS) Log.e(AbstractMessage.class.getName(), "error", e);
        } catch (Exception e) {
            if (Logging.LOG_API_CALLS) Log.e(AbstractMessage.class.getName(), "error", e);
        }
        return value;
    }

    /**
     * The target is valueCopy's runtime class, so generic arguments are lost and valueCopy must be
     * non-null. Only JsonParseException is caught here, so other exceptions reach the caller.
     */
    public static <T> T fromJsonString(String json, T valueCopy) {
        Type type = valueCopy.getClass();
        T value = null;
        try {
            value = GsonProvider.getIn().fromJson(json, type);
        } catch (JsonParseException e) {
            if (Logging.LOG_API_CALLS) Log.e(AbstractMessage.class.getName(), "error", e);
        }
        return value;
    }
}
