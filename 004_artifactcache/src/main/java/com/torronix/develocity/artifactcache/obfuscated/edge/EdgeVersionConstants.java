package com.torronix.develocity.artifactcache.obfuscated.edge;

public final class EdgeVersionConstants {

    /** The oldest Edge node version this CLI talks to; an older {@code X-Edge} version is terminal. */
    public static final EdgeVersion MINIMUM_REQUIRED = EdgeVersion.parse("1.0.0");

    private EdgeVersionConstants() {}
}
