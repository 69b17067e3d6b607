package com.torronix.develocity.artifactcache.cli.exception;

/** The command-line errors the commands raise themselves. */
public final class CliErrors {

    public static ArtifactCacheException noStoreTargets() {
        return new ArtifactCacheException("No content to store: no cache location was given or detected");
    }

    private CliErrors() {}
}
