package com.torronix.develocity.artifactcache.obfuscated.maven;

import com.torronix.develocity.artifactcache.obfuscated.filejournal.FileJournalTrigger;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.nio.file.Path;

/**
 * Prepares a restored Maven home for the next store: asks the Maven extension to record which
 * repository files the build uses, so that only those are stored again.
 */
public final class MavenRestoreConfigurer {

    public static void configure(Path mavenHome, ConsoleLogger consoleLogger) {
        FileJournalTrigger.enable(mavenHome, consoleLogger);
    }

    private MavenRestoreConfigurer() {}
}
