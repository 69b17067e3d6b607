package com.torronix.develocity.artifactcache.cli.util;

import com.torronix.develocity.artifactcache.obfuscated.util.ResourceLoader;

import java.util.Optional;

/** The tool's version, from the resource the build writes. */
public final class VersionLoader {

    private static final String VERSION_RESOURCE = "com/torronix/develocity/artifactcache/version.txt";

    /** Empty when the resource is missing or empty. */
    public static Optional<String> loadVersion() {
        try {
            return Optional.ofNullable(ResourceLoader.readResourceLine(VersionLoader.class.getClassLoader(), VERSION_RESOURCE, "version"))
                .map(String::strip)
                .filter(version -> !version.isEmpty());
        } catch (IllegalStateException e) {
            return Optional.empty();
        }
    }

    private VersionLoader() {}
}
