package com.torronix.develocity.artifactcache.obfuscated.content;

import com.torronix.develocity.artifactcache.obfuscated.docker.LoadedImage;

import java.util.List;

/** What the store providers found: the entries to store, and the Docker images they make up. */
public record ExportResult(List<ArtifactElement> artifacts, List<LoadedImage> images, List<LoadedImage> builderImages) {

    public ExportResult(List<ArtifactElement> artifacts) {
        this(artifacts, List.of(), List.of());
    }
}
