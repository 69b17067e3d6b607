/*
 * Lists the content kept in a Gradle project: the build output and the project's .gradle
 * directory. Both are always setup cache entries and never support refresh.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.Locale;

/**
 * The content types that we care about in a Gradle project.
 */
public enum GradleProjectContentType implements ElementType.ContentOriginSpec {
    GRADLE_BUILD_ARTIFACTS("build/"),
    GRADLE_PROJECT_CACHE(".gradle/");

    private final String identifier;
    private final String pathPrefix;

    GradleProjectContentType(String prefixMatcher) {
        this.pathPrefix = prefixMatcher;
        // The identifier comes from the constant name, so GRADLE_PROJECT_CACHE becomes
        // gradle-project-cache.
        this.identifier = name().toLowerCase(Locale.ROOT).replace("_", "-");
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String getPathPrefix() {
        return pathPrefix;
    }

    @Override
    public CacheEntryType getCacheEntryType() {
        return CacheEntryType.SETUP_CACHE_ENTRY;
    }

    @Override
    public boolean isRefreshSupported() {
        return false;
    }
}
