package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.Locale;

/**
 * Content types that belong to no tool. No cache location of this version offers one, so the
 * enum has no constants; manifests are still read and written through it.
 */
public enum GenericContentType implements ElementType.ContentTypeSpec {
    ;

    @Override
    public String getIdentifier() {
        return name().toLowerCase(Locale.ROOT).replace("_", "-");
    }

    @Override
    public String getPathPrefix() {
        return "";
    }
}
