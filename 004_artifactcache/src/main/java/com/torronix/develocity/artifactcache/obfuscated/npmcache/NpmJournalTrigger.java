/*
 * Creates the npm trigger marker file under the npm cache directory after clearing the previous
 * journal directory. It does nothing when the content-filter property is set. Real paths are
 * resolved so that the trigger's parent must lie inside the cache directory, and a trigger path
 * that is itself a symbolic link is refused. Every IOException is logged as a warning instead of
 * thrown.
 */
package com.torronix.develocity.artifactcache.obfuscated.npmcache;

import com.torronix.develocity.artifactcache.obfuscated.files.FileDeleter;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Creates the npm file-journal trigger file, clearing previous journals first.
 */
public final class NpmJournalTrigger {

    private static final String triggerLabel = "file journal trigger for npm";

    private NpmJournalTrigger() {}

    public static void enable(Path npmUserCacheDir, ConsoleLogger consoleLogger) {
        if (NpmContentFilter.isDisabled()) {
            consoleLogger.info("Skipping %s: disabled via -D%s", triggerLabel, NpmContentFilter.disabledProperty);
            return;
        }

        Path path = npmUserCacheDir.resolve(NpmCacheLayout.triggerPath);

        try {
            // Created first because toRealPath in the containment check needs the directory to
            // exist.
            Files.createDirectories(path.getParent());

            // Refuse to write outside the npm cache root.
            if (path.getParent().toRealPath().startsWith(npmUserCacheDir.toRealPath())) {
                // isSymbolicLink does not follow the link, so a link at the trigger path is
                // detected rather than written through.
                if (!Files.isSymbolicLink(path)) {
                    // Clears previous journals
                    ensureJournalDir(npmUserCacheDir.resolve(NpmCacheLayout.journalDir));

                    // Written only after the journal directory is cleared, so the new trigger goes
                    // with an empty journal state.
                    Files.writeString(path, "");
                    consoleLogger.info("Created %s: %s", triggerLabel, path);
                } else {
                    consoleLogger.warn("Skipping %s '%s': path is a symbolic link", triggerLabel, path);
                }
            } else {
                consoleLogger.warn("Skipping %s '%s': parent directory escapes npm cache root", triggerLabel, path);
            }

        } catch (IOException e) {
            consoleLogger.warn("Failed to create %s '%s': %s", triggerLabel, path, NpmContentFilter.messageOf(e));
        }
    }

    private static void ensureJournalDir(Path journalDir) throws IOException {
        // When the journal directory is a link, only the link is removed and its target is left in
        // place; otherwise the path goes to FileDeleter.deleteRecursively.
        if (Files.isSymbolicLink(journalDir)) {
            // Delete only the link itself.
            Files.deleteIfExists(journalDir);
        } else {
            FileDeleter.deleteRecursively(journalDir);
        }
    }
}
