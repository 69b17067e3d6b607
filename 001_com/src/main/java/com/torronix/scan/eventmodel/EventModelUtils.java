package com.torronix.scan.eventmodel;

import java.util.Map;

public final class EventModelUtils {

    private EventModelUtils() {
    }

    /**
     * Renders a map in the manner of the events' toString: entries in iteration order, string
     * values quoted.
     */
    public static String describe(Map<?, ?> map) {
        if (map == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            Object value = entry.getValue();
            sb.append(entry.getKey()).append('=');
            if (value instanceof CharSequence) {
                sb.append('\'').append(value).append('\'');
            } else {
                sb.append(value);
            }
        }
        return sb.append('}').toString();
    }
}
