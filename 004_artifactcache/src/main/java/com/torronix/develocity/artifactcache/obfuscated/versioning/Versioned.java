/*
 * An implementing type gives itself as text through asString.
 */
package com.torronix.develocity.artifactcache.obfuscated.versioning;

public interface Versioned {

    String asString();
}
