package com.torronix.develocity.artifactcache.obfuscated.content;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import java.util.Optional;

/**
 * The kinds of cache entries; artifact cache and setup cache entries are marked by a header prefix such as
 * {@code "ac"} or {@code "sc"}.
 */
public enum CacheEntryType {
    /** Image entries, which carry no header prefix */
    IMAGE_ENTRY(null),
    /**
     * The prefix is exposed through getHeaderPrefix. IMAGE_ENTRY returns empty there.
     */
    ARTIFACT_CACHE_ENTRY("ac"),
    SETUP_CACHE_ENTRY("sc");

    @Nullable
    private final String headerPrefix;

    CacheEntryType(@Nullable String headerPrefix) {
        this.headerPrefix = headerPrefix;
    }

    /**
     * Returns the header prefix of this entry type, such as {@code "ac"} or {@code "sc"}, if it has one.
     */
    public Optional<String> getHeaderPrefix() {
        // The result is empty only for IMAGE_ENTRY.
        return Optional.ofNullable(headerPrefix);
    }
}
