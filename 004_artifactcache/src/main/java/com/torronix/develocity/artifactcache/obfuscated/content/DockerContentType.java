/*
 * Declares the one Docker image store content type, matched by the blobs/sha256/ path prefix.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.Locale;

/**
 * The content types that we care about in the docker images directory.
 */
public enum DockerContentType implements ElementType.ContentTypeSpec {
    DOCKER_BLOB("blobs/sha256/");

    private final String identifier;
    private final String pathPrefix;

    DockerContentType(String prefixMatcher) {
        this.pathPrefix = prefixMatcher;
        // DOCKER_BLOB yields the identifier docker-blob.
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
