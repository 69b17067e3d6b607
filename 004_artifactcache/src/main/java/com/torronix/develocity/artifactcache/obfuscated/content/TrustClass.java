package com.torronix.develocity.artifactcache.obfuscated.content;

/** The trust classification the cache applied to a stored entry. */
public enum TrustClass {
    TRUSTED,
    UNTRUSTED
}
