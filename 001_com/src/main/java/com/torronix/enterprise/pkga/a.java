package com.torronix.enterprise.pkga;

import java.util.List;

/**
 * Short-named checks used by the sbt events: {@link #a(Object)} requires a value, {@link #a(List)}
 * takes an unmodifiable copy of a list that may be absent.
 */
public final class a {

    private a() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T a(Object value) {
        return (T) Validation.notNull(value);
    }

    public static <T> List<T> a(List<? extends T> list) {
        return Validation.unmodifiable(list);
    }
}
