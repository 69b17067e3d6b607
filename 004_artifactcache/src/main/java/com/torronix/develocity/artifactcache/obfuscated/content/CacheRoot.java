/*
 * Factory methods that pair each tool's cache location constant with the directory holding that
 * tool's cache. Only the Playwright and Cypress factories record a platform; every other factory
 * leaves it empty, so code reading the record can treat an absent platform as content that is not
 * tied to one.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import com.torronix.develocity.artifactcache.obfuscated.content.CacheLocation.ToolCacheLocation;

import java.nio.file.Path;
import java.util.Optional;

/**
 * A cache location on this machine. Playwright browsers and the Cypress binary also carry the
 * platform they were installed for, because their content only runs there.
 */
public record CacheRoot(CacheLocation location, Path path, Optional<String> platform) {

    public static CacheRoot gradleUserHome(Path path) {
        return new CacheRoot(ToolCacheLocation.GRADLE_USER_HOME, path, Optional.empty());
    }

    /**
     * Maven has two separate locations, MAVEN_M2 here and MAVEN_REPOSITORY below, so a caller must
     * pick the factory that matches the directory it passes.
     */
    public static CacheRoot mavenHome(Path path) {
        return new CacheRoot(ToolCacheLocation.MAVEN_M2, path, Optional.empty());
    }

    public static CacheRoot mavenRepository(Path path) {
        return new CacheRoot(ToolCacheLocation.MAVEN_REPOSITORY, path, Optional.empty());
    }

    public static CacheRoot npmCache(Path path) {
        return new CacheRoot(ToolCacheLocation.NPM_CACHE, path, Optional.empty());
    }

    public static CacheRoot pipCache(Path path) {
        return new CacheRoot(ToolCacheLocation.PIP_CACHE, path, Optional.empty());
    }

    public static CacheRoot sonarCache(Path path) {
        return new CacheRoot(ToolCacheLocation.SONAR, path, Optional.empty());
    }

    /**
     * Optional.of throws NullPointerException on a null platform, so callers of this factory and
     * cypressCache must always supply one.
     */
    public static CacheRoot playwrightBrowsers(Path path, String platform) {
        return new CacheRoot(ToolCacheLocation.PLAYWRIGHT, path, Optional.of(platform));
    }

    public static CacheRoot cypressCache(Path path, String platform) {
        return new CacheRoot(ToolCacheLocation.CYPRESS_CACHE, path, Optional.of(platform));
    }

    public static CacheRoot dockerImageStore(Path path) {
        return new CacheRoot(ToolCacheLocation.DOCKER_IMAGE_STORE, path, Optional.empty());
    }
}
