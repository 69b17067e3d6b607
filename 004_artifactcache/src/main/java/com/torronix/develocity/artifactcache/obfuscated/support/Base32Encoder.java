/*
 * Encodes bytes as single-line Base32 text, removes the "=" padding and lowercases it with
 * Locale.ROOT, so the result does not depend on the default locale.
 */
package com.torronix.develocity.artifactcache.obfuscated.support;

import java.util.Locale;

import org.apache.commons.codec.binary.Base32;

public final class Base32Encoder {

    private Base32Encoder() {}

    private static final Base32 ENCODER = Base32.builder().setLineLength(0).get();

    public static String encode(byte[] input) {
        return ENCODER.encodeToString(input).replace("=", "").toLowerCase(Locale.ROOT);
    }
}
