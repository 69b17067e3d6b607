/*
 * Five feature constants, carrying no data or behavior.
 */
package com.torronix.develocity.artifactcache.obfuscated.usage;

public enum Feature {
    OBSERVABILITY,
    PREDICTIVE_TEST_SELECTION,
    TEST_DISTRIBUTION,
    LOCAL_BUILD_CACHE,
    REMOTE_BUILD_CACHE,
}
