package com.torronix.develocity.artifactcache.obfuscated.rules.matching;

/** Matches paths inside a cache root, written with "/" separators. */
@FunctionalInterface
public interface PathMatcher2 {

    boolean matches(String relativePath);
}
