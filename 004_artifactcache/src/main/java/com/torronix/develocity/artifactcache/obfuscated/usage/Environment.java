package com.torronix.develocity.artifactcache.obfuscated.usage;

/**
 * Only two values exist, so every run counts as either CI or local.
 */
public enum Environment {
    CI,  // CI machine
    LOCAL, // Developer workstation
}
