/*
 * Reads npm journal files of raw 64-byte SHA-512 digests from the tarball or metadata subdirectory
 * of the npm cache into a set of lowercase hex strings, then filters cache paths by that set. A
 * system property turns all reading off. Each journal file is size-checked, read in 64-byte
 * entries and reported through an event. A bad file is skipped with a warning, while a failure to
 * list the directory yields no result at all. accepts rebuilds a 128-character digest from the
 * last three path name parts and accepts any path that does not form one.
 */
package com.torronix.develocity.artifactcache.obfuscated.npmcache;

import com.torronix.develocity.artifactcache.obfuscated.filter.ArtifactCacheFilter;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.events.NpmJournalEvent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Provides a set of SHA-512 hex digests read from npm journal files.
 */
public class NpmContentFilter implements ArtifactCacheFilter {

    static final String disabledProperty = "develocity.artifactCache.npm.contentFilter.disabled";
    private static final java.util.HexFormat hexFormat = java.util.HexFormat.of();
    private static final int hexLength = 128; // SHA-512 produces a 128 character hex digest
    /**
     * Allows at most 4,194,304 entries per file (256 MiB / 64 bytes).
     */
    private static final long maxFileBytes = 256L * 1024 * 1024; // 256 MiB

    final Set<String> hashes;

    private NpmContentFilter(Set<String> sha512HexHashes) {
        // The copy is unmodifiable, so later changes to the builder set do not reach this filter.
        this.hashes = Set.copyOf(sha512HexHashes);
    }

    /**
     * Boolean.getBoolean reads a system property and is true only for the value "true", ignoring
     * case.
     */
    public static boolean isDisabled() {
        return Boolean.getBoolean(disabledProperty);
    }

    /**
     * Reads binary journal files from {@code .develocity/npm/artifact-cache/journal-1/tarball} under the npm cache directory.
     * Returns the filter, if it is non-empty, or empty.
     */
    public static Optional<NpmContentFilter> fromTarballs(Path npmUserCacheDir, ConsoleLogger log) {
        // An empty tarball set is dropped here, but fromMetadata keeps it, so an empty metadata
        // directory still gives a filter.
        return readJournals(npmUserCacheDir, NpmCacheLayout.tarballDir, "tarball", log)
                .filter(hashes -> !hashes.isEmpty())
                .map(NpmContentFilter::new);
    }

    /**
     * Reads metadata journals from {@code .develocity/npm/artifact-cache/journal-1/metadata} under the npm cache directory.
     */
    public static Optional<NpmContentFilter> fromMetadata(Path npmUserCacheDir, ConsoleLogger log) {
        return readJournals(npmUserCacheDir, NpmCacheLayout.metadataDir, "metadata", log)
                .map(NpmContentFilter::new);
    }

    private static Optional<Set<String>> readJournals(Path npmUserCacheDir, String relativeDir,
                                                      String journalType, ConsoleLogger log) {
        // Checked here so that both factories return empty when the property is set.
        if (isDisabled()) {
            return Optional.empty();
        }
        Path filterDir = npmUserCacheDir.resolve(relativeDir);
        if (!Files.isDirectory(filterDir)) {
            return Optional.empty();
        }

        // Entries a file added before it failed stay in this set even though that file is reported
        // as skipped.
        Set<String> hashes = new HashSet<>();
        try (Stream<Path> files = Files.list(filterDir)) {
            files.filter(file -> {
                        String name = file.getFileName().toString();
                        return name.startsWith("journal-") && name.endsWith(".bin");
                    })
                    .forEach(file -> {
                        if (!readJournalFile(file, journalType, hashes)) {
                            // Individual journal file failure — skip, other journals still useful.
                            log.warn("Skipping unreadable npm journal '%s'; entries from sibling journals will still be applied.", file.getFileName());
                        }
                    });
        } catch (IOException | UncheckedIOException e) {
            // Unlike a per-file failure, a listing failure discards every digest read so far.
            log.warn("Failed to list npm journal directory '%s': %s; no eviction will occur this run.", filterDir, messageOf(e));
            return Optional.empty();
        }

        return Optional.of(hashes);
    }

    private static boolean readJournalFile(Path file, String journalType, Set<String> hashes) {
        NpmJournalEvent event = new NpmJournalEvent();
        event.journalType = journalType;
        event.fileName = file.getFileName().toString();
        event.begin();
        try {
            long size = Files.size(file);
            // Checked before opening the file, so an oversized file is never read.
            if (size > maxFileBytes) {
                event.error = "File size " + size + " exceeds limit of " + maxFileBytes + " bytes";
                return false;
            }

            // Rejects a partial trailing entry: 130 bytes fails here, while 128 bytes gives two
            // entries.
            if (size % 64 != 0) {
                event.error = "File size " + size + " is not a multiple of 64";
                return false;
            }

            // With the size a multiple of 64, readFully reaches end of file only at an entry
            // boundary, so EOFException marks a normal end.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
                byte[] entry = new byte[64];
                int count = 0;
                while (true) {
                    try {
                        in.readFully(entry);
                    } catch (EOFException eof) {
                        event.entryCount = count;
                        return true;
                    }
                    // formatHex builds a new string, so reusing the buffer for the next entry does
                    // not alter stored digests.
                    hashes.add(hexFormat.formatHex(entry));
                    count++;
                }
            }
        } catch (IOException | UncheckedIOException e) {
            event.error = messageOf(e);
            return false;
        } finally {
            event.commit();
        }
    }

    /** Returns the exception's message, or its simple class name when it has none. */
    static String messageOf(Throwable e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    @Override
    public boolean accepts(Path absolutePath) {
        // For example, .../ab/cd/ followed by 124 hex characters concatenates to 2+2+124 = 128
        // characters.
        int nameCount = absolutePath.getNameCount();
        if (nameCount < 3) {
            // Paths with fewer than three name parts cannot hold a digest, so they are accepted
            // without lookup.
            return true;
        }

        String hash = absolutePath.getName(nameCount - 3).toString()
                + absolutePath.getName(nameCount - 2).toString()
                + absolutePath.getName(nameCount - 1).toString();

        if (hash.length() != hexLength) {
            return true;
        }

        // Accept paths whose last name parts do not form a hex digest.
        for (int i = 0; i < hexLength; i++) {
            // isHexDigit also allows uppercase, but the set holds lowercase hex, so an uppercase
            // digest path passes this check and then fails the lookup.
            if (!HexFormat.isHexDigit(hash.charAt(i))) {
                return true;
            }
        }

        // Only paths that form a well-formed digest can be rejected, and only when the journals
        // lack that digest.
        return hashes.contains(hash);
    }

}
