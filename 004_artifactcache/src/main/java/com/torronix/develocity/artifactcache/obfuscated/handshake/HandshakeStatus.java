package com.torronix.develocity.artifactcache.obfuscated.handshake;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Arrays;

public enum HandshakeStatus {
    COMPATIBLE,
    UPGRADE_RECOMMENDED,
    INCOMPATIBLE,
    /** A status this CLI does not know; it is not acted on. */
    UNKNOWN;

    @JsonCreator
    static HandshakeStatus fromJson(String name) {
        return Arrays.stream(values()).filter(value -> value.name().equals(name)).findFirst().orElse(UNKNOWN);
    }
}
