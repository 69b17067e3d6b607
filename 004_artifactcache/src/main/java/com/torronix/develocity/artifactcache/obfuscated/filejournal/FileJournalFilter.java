/*
 * Builds a path filter from binary journal files of 64-bit hashes found under a Maven home's
 * artifact-cache directory. A path is accepted only if the 64-bit FarmHash fingerprint of its
 * string form is among those hashes. The static factory reads every journal-*.bin file into one
 * shared set. It returns empty when the directory is missing or no hash was read. Each file read
 * records an event with its name, entry count and any error message.
 */
package com.torronix.develocity.artifactcache.obfuscated.filejournal;

import com.google.common.hash.Hashing;
import com.torronix.develocity.artifactcache.obfuscated.util.StringMatchers;
import com.torronix.develocity.artifactcache.obfuscated.filter.ArtifactCacheFilter;
import com.torronix.develocity.artifactcache.obfuscated.events.MavenFileJournalReadEvent;

import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public class FileJournalFilter implements ArtifactCacheFilter {

    /**
     * 64-bit fingerprints of path strings, filled once by the factory and only read by accepts
     * afterwards.
     */
    private final Set<Long> hashes;

    private FileJournalFilter(Set<Long> filePathHashes) {
        this.hashes = filePathHashes;
    }

    /**
     * Reads file journal entries from {@code .develocity/artifact-cache/file-journal-1} under the given directory.
     * Returns a filter if any entries were read, empty otherwise.
     */
    public static Optional<ArtifactCacheFilter> fromMavenHome(Path m2Dir) {
        Path filterDir = m2Dir.resolve(".develocity/artifact-cache/file-journal-1");
        if (!Files.isDirectory(filterDir)) {
            return Optional.empty();
        }

        // Shared by all journal files, so a failure in one file keeps what earlier files, and
        // earlier entries of that file, already added.
        HashSet<Long> hashes = new HashSet<>();
        try (Stream<Path> files = Files.list(filterDir)) {
            files.filter(file -> StringMatchers.matches(file.getFileName().toString(), name -> name.startsWith("journal-") && name.endsWith(".bin")))
                    .forEach(file -> readJournalFile(file, hashes));
        } catch (Exception e) {
            // Keep whatever entries were read before the failure
        }

        // An empty set would make accepts return false for every path, so no filter is returned
        // instead.
        if (hashes.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(new FileJournalFilter(hashes));
    }

    /**
     * Reads big-endian longs until available reports no bytes left. A 12-byte file adds one long,
     * then readLong throws on the remaining 4 bytes and the message goes to the event.
     */
    private static void readJournalFile(Path file, HashSet<Long> hashes) {
        MavenFileJournalReadEvent event = new MavenFileJournalReadEvent();
        event.fileName = file.getFileName().toString();
        event.begin();
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            event.entryCount = 0;
            while (in.available() > 0) {
                // Counted before the read, so after a failed read the count includes the entry
                // that failed (2 in the 12-byte case).
                event.entryCount++;
                hashes.add(in.readLong());
            }
        } catch (Exception e) {
            event.errorMessage = e.getMessage();
        } finally {
            // Runs in finally, so the event is committed after both success and failure.
            event.commit();
        }
    }

    @Override
    public boolean accepts(Path absolutePath) {
        // Matches only on the exact string form of the path, so two spellings of one file give
        // different fingerprints.
        long hash = Hashing.farmHashFingerprint64()
                .hashString(absolutePath.toString(), StandardCharsets.UTF_8)
                .asLong();
        return hashes.contains(hash);
    }

}
