/*
 * Declares the single Playwright browser content type, with an empty path prefix and refresh
 * support. It also names two marker files.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.Locale;

/**
 * The content types that we care about in the Playwright browsers directory.
 */
public enum PlaywrightContentType implements ElementType.ContentTypeSpec {
    PLAYWRIGHT_BROWSER("");

    public static final String INSTALLATION_COMPLETE_MARKER = "INSTALLATION_COMPLETE";

    public static final String DEPENDENCIES_VALIDATED_MARKER = "DEPENDENCIES_VALIDATED";

    private final String identifier;
    private final String pathPrefix;

    PlaywrightContentType(String prefixMatcher) {
        this.pathPrefix = prefixMatcher;
        // PLAYWRIGHT_BROWSER yields the identifier playwright-browser.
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

    /**
     * With only one constant, every Playwright content type reports refresh as supported.
     */
    @Override
    public boolean isRefreshSupported() {
        return true;
    }
}
