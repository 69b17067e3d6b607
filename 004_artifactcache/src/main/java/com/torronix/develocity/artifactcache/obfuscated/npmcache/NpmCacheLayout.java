package com.torronix.develocity.artifactcache.obfuscated.npmcache;

/**
 * Paths of the npm artifact cache files, relative to the npm user cache directory.
 */
final class NpmCacheLayout {

    /**
     * Every path sits under cacheRoot. The trigger lies outside journal-1, so clearing journal-1
     * leaves the trigger alone.
     */
    static final String cacheRoot = ".develocity/npm/artifact-cache";
    static final String triggerPath = ".develocity/npm/artifact-cache/.enable-file-journal";
    static final String journalDir = ".develocity/npm/artifact-cache/journal-1";
    static final String tarballDir = ".develocity/npm/artifact-cache/journal-1/tarball";
    static final String metadataDir = ".develocity/npm/artifact-cache/journal-1/metadata";

    private NpmCacheLayout() {}
}
