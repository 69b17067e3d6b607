package com.torronix.develocity.artifactcache.cli.exception;

/** A failure after which no further cache operation is tried. */
public class TerminalArtifactCacheException extends ArtifactCacheException {

    public TerminalArtifactCacheException(String message) {
        super(message);
    }
}
