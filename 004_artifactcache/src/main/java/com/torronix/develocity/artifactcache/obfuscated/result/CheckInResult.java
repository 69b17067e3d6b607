package com.torronix.develocity.artifactcache.obfuscated.result;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.http.ServerAddress;
import com.torronix.develocity.artifactcache.obfuscated.payload.CheckInPayload;

import java.util.Optional;

/**
 * The outcome of a check-in with one server: its payload, and whether an Edge node answered for
 * the server, or the failure.
 */
public record CheckInResult(ServerAddress serverAddress, Optional<CheckInPayload> payload, boolean viaEdge, @Nullable Throwable failure) {

    public static CheckInResult success(ServerAddress serverAddress, CheckInPayload payload, boolean viaEdge) {
        return new CheckInResult(serverAddress, Optional.of(payload), viaEdge, null);
    }

    public static CheckInResult failure(ServerAddress serverAddress, Throwable failure) {
        return new CheckInResult(serverAddress, Optional.empty(), false, failure);
    }
}
