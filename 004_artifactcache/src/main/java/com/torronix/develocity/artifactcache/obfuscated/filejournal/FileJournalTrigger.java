/*
 * Creates an empty marker file at a fixed location under the given Maven home, creating its parent
 * directories first. An IOException is logged as a warning rather than thrown, so callers never
 * see it.
 */
package com.torronix.develocity.artifactcache.obfuscated.filejournal;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FileJournalTrigger {

    private static final String triggerPath = ".develocity/artifact-cache/.enable-file-journal";
    private static final String triggerLabel = "file journal trigger for Maven";

    private FileJournalTrigger() {}

    public static void enable(Path mavenM2Home, ConsoleLogger consoleLogger) {
        Path path = mavenM2Home.resolve(triggerPath);
        try {
            Files.createDirectories(path.getParent());
            // Writing an empty string creates the file, or truncates one that already exists.
            Files.writeString(path, "");
            consoleLogger.info("Created %s: %s", triggerLabel, path);
        } catch (IOException e) {
            consoleLogger.warn("Failed to create %s '%s': %s", triggerLabel, path, e.getMessage());
        }
    }
}
