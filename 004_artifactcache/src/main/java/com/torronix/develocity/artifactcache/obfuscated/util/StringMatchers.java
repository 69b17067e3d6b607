/*
 * Tests one string against a predicate and returns the predicate's answer.
 */
package com.torronix.develocity.artifactcache.obfuscated.util;

import java.util.function.Predicate;

/** Tests strings against conditions. */
public final class StringMatchers {

    public static boolean matches(String value, Predicate<String> condition) {
        return condition.test(value);
    }

    private StringMatchers() {}
}
