package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.Locale;
import java.util.Set;

/**
 * The content types that we care about in the npm cache directory.
 */
public enum NpmContentType implements ElementType.ContentTypeSpec {
    /** The index must be packed up together with the content */
    NPM_CONTENT_V2("_cacache/content-v2/") {
        // The constant body makes NPM_CONTENT_V2 an anonymous subclass. Compare it by identity or
        // getDeclaringClass(), never by getClass().
        @Override
        public Set<ElementType> getRequiredTypes() {
            // Content entries without their index are incomplete, so selecting this type must also
            // pull in NPM_INDEX_V5.
            return Set.of(NpmContentType.NPM_INDEX_V5);
        }
    },

    NPM_INDEX_V5("_cacache/index-v5");

    private final String identifier;
    private final String pathPrefix;

    NpmContentType(String prefixMatcher) {
        this.pathPrefix = prefixMatcher;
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
