package com.torronix.develocity.artifactcache.obfuscated.npm;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.npmcache.NpmJournalTrigger;

import java.nio.file.Path;

/**
 * Prepares a restored npm cache for the next store: asks the npm hook to record which tarballs
 * and metadata the build uses, so that only those are stored again.
 */
public final class NpmRestoreConfigurer {

    public static void configure(Path npmCache, ConsoleLogger consoleLogger) {
        NpmJournalTrigger.enable(npmCache, consoleLogger);
    }

    private NpmRestoreConfigurer() {}
}
