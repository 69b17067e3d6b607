/*
 * Applies the given function to one value and returns its result.
 */
package com.torronix.develocity.artifactcache.obfuscated.util;

import java.util.function.Function;

public final class Functions {

    public static <T, R> R apply(T value, Function<? super T, ? extends R> function) {
        return function.apply(value);
    }

    private Functions() {}
}
