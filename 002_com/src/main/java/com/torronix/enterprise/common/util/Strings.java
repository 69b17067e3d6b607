/*
 * Static null-or-empty tests for strings; a string of only spaces counts as not empty.
 */
package com.torronix.enterprise.common.util;

public final class Strings {

    private Strings() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotNullOrEmpty(String value) {
        return !isNullOrEmpty(value);
    }
}
