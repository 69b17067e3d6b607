package com.torronix.develocity.artifactcache.obfuscated.preconditions;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import java.util.function.Supplier;

public final class Preconditions {

    /** Throws NullPointerException with the supplied message when the value is null. */
    public static <T> T checkNotNull(@Nullable T value, Supplier<String> message) {
        if (value == null) {
            throw new NullPointerException(message.get());
        }
        return value;
    }

    /** Throws IllegalArgumentException with the supplied message when the condition is false. */
    public static void checkArgument(boolean condition, Supplier<String> message) {
        if (!condition) {
            throw new IllegalArgumentException(message.get());
        }
    }

    private Preconditions() {}
}
