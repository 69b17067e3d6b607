package com.torronix.develocity.artifactcache.obfuscated.payload;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.remote.EdgeServer;
import com.torronix.obfuscation.KeepRecord;

/**
 * The server's check-in answer: the Edge node this build agent should use, null when the server
 * names none.
 */
@KeepRecord
@JsonIgnoreProperties(ignoreUnknown = true)
public record CheckInPayload(@Nullable EdgeServer edge) {
}
