package com.torronix.develocity.artifactcache.obfuscated.docker2;

/**
 * What a command may do: store or restore Artifact Cache entries, Setup Cache entries, clean up
 * the Gradle file journal, include SNAPSHOT dependencies.
 */
public record CacheFeatures(boolean artifactCache, boolean setupCache, boolean fileJournalCleanup, boolean includeSnapshotDependencies) {

    public boolean isArtifactCacheEnabled() {
        return artifactCache;
    }

    public boolean isSetupCacheEnabled() {
        return setupCache;
    }

    public boolean isAnyCacheEnabled() {
        return artifactCache || setupCache;
    }

    /** Docker images are Artifact Cache content. */
    public boolean dockerImagesEnabled() {
        return artifactCache;
    }

    /** The Gradle build logic registry serves Setup Cache content. */
    public boolean buildLogicRegistryEnabled() {
        return setupCache;
    }

}
