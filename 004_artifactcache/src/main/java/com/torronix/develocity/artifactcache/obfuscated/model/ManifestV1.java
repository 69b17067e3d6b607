/*
 * Holds a version-1 manifest as bound from JSON: a version, inception and creation dates with a
 * generation number, lists of key and path pairs per tool cache, and a hash. ManifestParser
 * converts it to ManifestV2.
 */
package com.torronix.develocity.artifactcache.obfuscated.model;

import com.torronix.develocity.artifactcache.obfuscated.content.CacheLocation;
import com.torronix.obfuscation.KeepRecord;

import java.time.Instant;
import java.util.EnumMap;
import java.util.List;

@KeepRecord
public record ManifestV1(
    int version,
    Metadata metadata,
    EnumMap<CacheLocation.ToolCacheLocation, List<CacheEntry>> cacheEntries,
    String hash
) {
    @KeepRecord
    public record Metadata(
        Instant inceptionDate,
        Instant creationDate,
        int generation
    ) {}

    @KeepRecord
    public record CacheEntry(String key, String path) {
    }
}
