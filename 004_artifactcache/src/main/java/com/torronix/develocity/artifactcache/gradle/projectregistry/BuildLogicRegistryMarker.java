package com.torronix.develocity.artifactcache.gradle.projectregistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The marker that asks the Gradle plugin to keep a registry of the builds' build logic. */
public final class BuildLogicRegistryMarker {

    public static Path create(Path gradleUserHome) throws IOException {
        Path marker = gradleUserHome.resolve(".develocity/artifact-cache/.enable-build-logic-registry");
        Files.createDirectories(marker.getParent());
        Files.writeString(marker, "");
        return marker;
    }

    private BuildLogicRegistryMarker() {}
}
