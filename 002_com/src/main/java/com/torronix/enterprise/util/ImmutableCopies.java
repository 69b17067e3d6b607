package com.torronix.enterprise.util;

import com.torronix.enterprise.pkga.Validation;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Checks and unmodifiable copies for the event constructors: collections are copied, other values
 * are immutable and kept as given; null stays null unless the value is mandatory.
 */
public final class ImmutableCopies {

    private ImmutableCopies() {
    }

    public static <T> T mandatory(T value) {
        return Validation.notNull(value);
    }

    public static <T> T copyOf(T value) {
        return value;
    }

    public static <T> List<T> copyOf(List<? extends T> list) {
        return Validation.unmodifiable(list);
    }

    public static <K, V> Map<K, V> copyOf(Map<K, ? extends V> map) {
        return Validation.unmodifiable(map);
    }

    public static List<String> copyOfStrings(List<String> strings) {
        return Validation.unmodifiable(strings);
    }

    public static <T> List<T> immutableCopy(List<? extends T> list) {
        return Validation.unmodifiable(list);
    }

    public static <K, V> Map<K, V> immutableCopy(Map<K, ? extends V> map) {
        return Validation.unmodifiable(map);
    }

    public static void checkArgument(boolean condition, Supplier<?> detail) {
        Validation.check(condition, detail);
    }
}
