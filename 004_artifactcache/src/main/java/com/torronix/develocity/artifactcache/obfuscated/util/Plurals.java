package com.torronix.develocity.artifactcache.obfuscated.util;

/** Picks the singular or plural form for a count. */
public final class Plurals {

    public static String of(long count, String singular, String plural) {
        return count == 1 ? singular : plural;
    }

    private Plurals() {}
}
