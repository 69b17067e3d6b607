package com.torronix.develocity.artifactcache.obfuscated.gradlehome;

import com.torronix.develocity.artifactcache.obfuscated.fileaccess.FileAccessChecker;

import java.nio.file.Path;
import java.util.Optional;

/**
 * A {@link FileAccessChecker} that reads a file-access journal from disk
 * to check which files were accessed by a Gradle build.
 *
 * <p>Paths under a non-canonical Gradle User Home are translated
 * to the canonical one before queries.</p>
 */
public class JournalFileAccessChecker implements FileAccessChecker {

    private final JournalReader journalReader;

    private JournalFileAccessChecker(JournalReader journalReader) {
        this.journalReader = journalReader;
    }

    /**
     * The path is passed through unchanged; translation to the canonical home happens in the
     * wrapper that create adds.
     */
    @Override
    public boolean isAccessed(Path absolutePath) {
        return journalReader.isAccessed(absolutePath);
    }

    /**
     * Creates a {@link FileAccessChecker} for the given Gradle User Home directory.
     *
     * @param gradleUserHome the GUH directory containing the journal
     * @return a checker if the journal exists and was successfully parsed, empty otherwise
     */
    public static Optional<FileAccessChecker> create(Path gradleUserHome) {
        // The journal location is resolved against the home as given, before any canonicalization.
        Path journalPath = gradleUserHome.resolve("caches/journal-1/file-access.bin");
        // Empty when the journal is missing, empty or unparsable. Otherwise the checker is wrapped
        // when the home resolves to a different canonical path.
        return JournalReader.open(journalPath)
            .map(JournalFileAccessChecker::new)
            .map(journalChecker -> CanonicalHomeAccessChecker.wrapIfNeeded(journalChecker, gradleUserHome));
    }

}
