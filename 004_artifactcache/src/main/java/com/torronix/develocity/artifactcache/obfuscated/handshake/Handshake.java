package com.torronix.develocity.artifactcache.obfuscated.handshake;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.obfuscation.KeepRecord;

/**
 * The deployment's verdict on this CLI's API version, sent with the check-in token. Any part may be
 * missing.
 */
@KeepRecord
@JsonIgnoreProperties(ignoreUnknown = true)
public record Handshake(
    @Nullable HandshakeStatus status,
    @Nullable HandshakeReason reason,
    @Nullable String serverApiVersion,
    @Nullable String minClientApiVersion
) {
}
