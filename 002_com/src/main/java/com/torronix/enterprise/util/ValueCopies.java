package com.torronix.enterprise.util;

/**
 * Copies of single event values: immutable values are kept as given, arrays are cloned; null stays
 * null.
 */
public final class ValueCopies {

    private ValueCopies() {
    }

    public static <T> T copyOf(T value) {
        return value;
    }

    public static byte[] copyOf(byte[] bytes) {
        return bytes == null ? null : bytes.clone();
    }
}
