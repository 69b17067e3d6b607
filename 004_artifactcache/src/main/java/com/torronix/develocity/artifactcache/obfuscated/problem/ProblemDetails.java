/*
 * Carries the four problem fields read from a JSON error body, ignoring unknown fields, and turns
 * them into a single exception message with fallbacks for the absent ones.
 */
package com.torronix.develocity.artifactcache.obfuscated.problem;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.torronix.develocity.artifactcache.cli.exception.ArtifactCacheException;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.obfuscation.KeepRecord;

/**
 * An {@code application/problem+json} document, as a server sends it for a refused request.
 */
@KeepRecord
@JsonIgnoreProperties(ignoreUnknown = true)
public record ProblemDetails(@Nullable String type, @Nullable String title, @Nullable Integer status, @Nullable String detail) {

    /**
     * Builds the message as title, then status, then detail. For example, a null title, status 403
     * and detail "quota" give "Request refused (HTTP 403): quota". A null status or detail just
     * drops its part.
     */
    public ArtifactCacheException toException() {
        String text = title == null ? "Request refused" : title;
        if (status != null) {
            text += " (HTTP " + status + ")";
        }
        return new ArtifactCacheException(detail == null ? text : text + ": " + detail);
    }
}
