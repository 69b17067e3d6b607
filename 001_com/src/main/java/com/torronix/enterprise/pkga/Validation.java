package com.torronix.enterprise.pkga;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Argument checks and immutable copies for the event model's constructors.
 */
public final class Validation {

    private Validation() {
    }

    public static <T> T notNull(T value) {
        if (value == null) {
            throw new NullPointerException("A mandatory value is null");
        }
        return value;
    }

    /**
     * An unmodifiable copy keeping the iteration order; null stays null.
     */
    public static <K, V> Map<K, V> unmodifiable(Map<K, ? extends V> map) {
        return map == null ? null : Collections.unmodifiableMap(new LinkedHashMap<K, V>(map));
    }

    /**
     * An unmodifiable copy; null stays null.
     */
    public static <T> List<T> unmodifiable(List<? extends T> list) {
        return list == null ? null : Collections.unmodifiableList(new ArrayList<T>(list));
    }

    public static void check(boolean condition, Supplier<?> detail) {
        if (!condition) {
            throw new IllegalArgumentException("Invalid value: " + detail.get());
        }
    }
}
