package com.torronix.develocity.artifactcache.obfuscated.store;

import com.torronix.develocity.artifactcache.obfuscated.content.ExportResult;
import com.torronix.develocity.artifactcache.obfuscated.docker2.StoreTasks;
import com.torronix.develocity.artifactcache.obfuscated.gradlehome.JournalFileAccessChecker;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.nio.file.Path;
import java.util.List;

/**
 * The Setup Cache's look at Gradle's file-access journal: it reports whether the journal that
 * narrows the stored Gradle content could be read. It adds no entries of its own.
 */
public class GradleFileJournal implements StoreTasks {

    private final Path gradleUserHome;
    private final ConsoleLogger consoleLogger;

    public GradleFileJournal(Path gradleUserHome, ConsoleLogger consoleLogger) {
        this.gradleUserHome = gradleUserHome;
        this.consoleLogger = consoleLogger;
    }

    @Override
    public ExportResult export() {
        boolean readable = JournalFileAccessChecker.create(gradleUserHome).isPresent();
        consoleLogger.info("Gradle file-access journal in %s: %s", gradleUserHome, readable ? "read" : "not found");
        return new ExportResult(List.of());
    }
}
