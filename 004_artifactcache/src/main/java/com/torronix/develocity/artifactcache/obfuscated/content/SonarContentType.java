package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.Locale;

/**
 * The content types that we care about in the SonarQube user home: the downloaded plugins and
 * tools under cache/, whose archives SonarArchiveRestorer extracts after a restore.
 */
public enum SonarContentType implements ElementType.ContentTypeSpec {
    SONAR_CACHE("cache/");

    private final String identifier;
    private final String pathPrefix;

    SonarContentType(String prefixMatcher) {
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
}
