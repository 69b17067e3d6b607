/*
 * Declares the Maven content types: repository dependencies, with an empty path prefix, and
 * wrapper distributions under wrapper/dists/.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.Locale;

/**
 * The content types that we care about in the Maven User Home.
 */
public enum MavenContentType implements ElementType.ContentTypeSpec {
    MAVEN_DEPENDENCY(""),
    MAVEN_WRAPPER_DISTRIBUTION("wrapper/dists/");

    private final String identifier;
    private final String pathPrefix;

    MavenContentType(String prefixMatcher) {
        this.pathPrefix = prefixMatcher;
        // MAVEN_WRAPPER_DISTRIBUTION yields the identifier maven-wrapper-distribution.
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
}
