/*
 * Declares three pip cache content types, each keyed by its top-level directory: http-v2/, http/
 * and wheels/.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.Locale;

/**
 * The content types that we care about in the pip cache directory.
 */
public enum PipContentType implements ElementType.ContentTypeSpec {
    PIP_HTTP_V2("http-v2/"),
    PIP_HTTP("http/"),
    PIP_WHEELS("wheels/");

    private final String identifier;
    private final String pathPrefix;

    PipContentType(String prefixMatcher) {
        this.pathPrefix = prefixMatcher;
        // PIP_HTTP_V2 yields the identifier pip-http-v2.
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
