/*
 * Declares the single Cypress binary cache content type and the relative names of its bundle
 * directories, manifests and state file. It reports refresh as supported.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.Locale;

/**
 * The content types that we care about in the Cypress binary cache.
 */
public enum CypressContentType implements ElementType.ContentTypeSpec {
    CYPRESS_BINARY("");

    public static final String MACOS_BUNDLE_DIRECTORY = "Cypress.app";

    public static final String BUNDLE_DIRECTORY = "Cypress";

    /**
     * The macOS bundle keeps the manifest under Contents/Resources, while the other bundle uses
     * resources directly under its directory.
     */
    public static final String MACOS_BINARY_MANIFEST = MACOS_BUNDLE_DIRECTORY + "/Contents/Resources/app/package.json";

    public static final String BINARY_MANIFEST = BUNDLE_DIRECTORY + "/resources/app/package.json";

    public static final String STATE_FILE = "binary_state.json";

    private final String identifier;
    private final String pathPrefix;

    CypressContentType(String prefixMatcher) {
        this.pathPrefix = prefixMatcher;
        // Lower-cases the constant name and turns underscores into hyphens, so CYPRESS_BINARY
        // becomes cypress-binary.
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
    public boolean isRefreshSupported() {
        return true;
    }
}
