/*
 * The reasons a handshake verdict can give, read from JSON by exact name.
 */
package com.torronix.develocity.artifactcache.obfuscated.handshake;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Arrays;

public enum HandshakeReason {
    REASON_NONE,
    VERSION_FLOOR_VIOLATED,
    VERSION_MAJOR_MISMATCH,
    /** A reason this CLI does not know. */
    UNKNOWN;

    @JsonCreator
    static HandshakeReason fromJson(String name) {
        // Matching is case-sensitive, and a null or unrecognised name becomes UNKNOWN instead of
        // failing deserialisation.
        return Arrays.stream(values()).filter(value -> value.name().equals(name)).findFirst().orElse(UNKNOWN);
    }

    public boolean isKnown() {
        return this != UNKNOWN;
    }
}
