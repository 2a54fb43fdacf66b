/*
 * Collects event properties through chained addProperty calls, where a repeated key overwrites the
 * earlier value. build returns the builder's own map, not a copy.
 */
package com.core.common.keen;

import java.util.HashMap;
import java.util.Map;

public class KeenEventBuilder {
    private Map<String, Object> eventData = new HashMap<>();

    public static KeenEventBuilder newBuilder() {
        return new KeenEventBuilder();
    }

    public KeenEventBuilder addProperty(String key, Object value) {
        eventData.put(key, value);
        return this;
    }

    public Map<String, Object> build() {
        return eventData;
    }
}
