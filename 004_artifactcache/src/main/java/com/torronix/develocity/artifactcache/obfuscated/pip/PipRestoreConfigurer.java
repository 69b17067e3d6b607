package com.torronix.develocity.artifactcache.obfuscated.pip;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.nio.file.Path;

/**
 * Prepares a restored pip cache: pip reads its cache as it is, so there is nothing to arm; the
 * location is reported for builds whose PIP_CACHE_DIR must point at it.
 */
public final class PipRestoreConfigurer {

    public static void configure(Path pipCache, ConsoleLogger consoleLogger) {
        consoleLogger.info("pip cache restored at %s (pip reads it through PIP_CACHE_DIR or its default location)", pipCache);
    }

    private PipRestoreConfigurer() {}
}
