/*
 * Binds a JSON object holding a nullable token and a nullable handshake, ignoring any other
 * properties; the accessors are overridden only to mark their results @Nullable.
 */
package com.torronix.develocity.artifactcache.obfuscated.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.handshake.Handshake;
import com.torronix.obfuscation.KeepRecord;

@KeepRecord
@JsonIgnoreProperties(ignoreUnknown = true)
public record SessionToken(
    @Nullable String token,
    @Nullable Handshake handshake
) {

    @Override
    public @Nullable String token() {
        return token;
    }

    @Override
    public @Nullable Handshake handshake() {
        return handshake;
    }

}
