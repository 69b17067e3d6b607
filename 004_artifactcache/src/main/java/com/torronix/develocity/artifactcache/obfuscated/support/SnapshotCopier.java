/*
 * After a restore, adds plain -SNAPSHOT copies of timestamped snapshot files in a restored element
 * directory. accept derives name prefixes from the directory and its parent, walks the regular
 * files in reverse name order, fixes a base name from the first timestamped file it meets and
 * copies each file sharing that base. Copy and listing failures are only logged, and the number of
 * copies is recorded on a SnapshotEvent when it commits.
 */
package com.torronix.develocity.artifactcache.obfuscated.support;

import com.torronix.develocity.artifactcache.obfuscated.events.SnapshotEvent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates {@code -SNAPSHOT} named copies of timestamped snapshot files after a restore.
 * <p>
 * In an element directory whose name ends with {@code -SNAPSHOT}, files named
 * {@code <artifact>-<version>-<yyyyMMdd.HHmmss>-<build>...} are copied to
 * {@code <artifact>-<version>-SNAPSHOT...} unless such a file already exists.
 */
public class SnapshotCopier implements PathConsumer {

    private static final Logger LOG = LoggerFactory.getLogger(SnapshotCopier.class);

    private static final Pattern TIMESTAMP_PATTERN = Pattern.compile("\\d{8}\\.\\d{6}-\\d+");

    @Override
    public void accept(Path restoredElementDir) {
        String dirName = restoredElementDir.getFileName().toString();
        if (!dirName.endsWith("-SNAPSHOT")) {
            return;
        }

        var event = new SnapshotEvent();
        event.begin();
        int created = 0;

        // For ".../foo/1.0-SNAPSHOT" this yields template "foo", baseVersion "1.0", snapshotPrefix
        // "foo-1.0-SNAPSHOT" and timestampedPrefix "foo-1.0-".
        String template = restoredElementDir.getParent().getFileName().toString();
        String baseVersion = dirName.substring(0, dirName.length() - "-SNAPSHOT".length());
        String snapshotPrefix = template + "-" + dirName;
        String timestampedPrefix = template + "-" + baseVersion + "-";

        try (var files = Files.list(restoredElementDir)) {
            String snapshotBaseName = null;
            // Reverse name order makes the lexicographically greatest timestamp and build the
            // base; files of other builds are then never copied.
            var allFiles = files.filter(Files::isRegularFile).sorted(Comparator.reverseOrder()).toList();
            for (var file : allFiles) {
                String fileName = file.getFileName().toString();
                if (fileName.startsWith("maven-metadata-") || fileName.startsWith(snapshotPrefix)) {
                    continue;
                }

                // Only the first match sets the base, e.g. "foo-1.0-12345678.123456-3.jar" yields
                // "foo-1.0-12345678.123456-3", and that same file is copied just below.
                if (snapshotBaseName == null && fileName.startsWith(timestampedPrefix)) {
                    String suffix = fileName.substring(timestampedPrefix.length());
                    var matcher = TIMESTAMP_PATTERN.matcher(suffix);
                    if (matcher.lookingAt()) {
                        snapshotBaseName = timestampedPrefix + matcher.group();
                    }
                }

                if (snapshotBaseName != null && fileName.startsWith(snapshotBaseName)) {
                    // The text after the base is kept, so ".jar" gives "foo-1.0-SNAPSHOT.jar" and
                    // "-sources.jar" gives "foo-1.0-SNAPSHOT-sources.jar".
                    String extension = fileName.substring(snapshotBaseName.length());
                    var snapshotCopy = restoredElementDir.resolve(snapshotPrefix + extension);
                    // An existing SNAPSHOT file is never overwritten.
                    if (Files.notExists(snapshotCopy)) {
                        try {
                            Files.copy(file, snapshotCopy, StandardCopyOption.COPY_ATTRIBUTES);
                            created++;
                        } catch (IOException e) {
                            LOG.warn("Failed to create SNAPSHOT copy {} from {}: {}", snapshotCopy, file, e.getMessage());
                        }
                    }
                }
            }
        } catch (IOException e) {
            LOG.warn("Failed to list files in {}: {}", restoredElementDir, e.getMessage());
        }

        // Directory and count are filled in only when the event will commit; after a listing
        // failure it still commits with the copies made so far.
        if (event.shouldCommit()) {
            event.directory = restoredElementDir.toString();
            event.copiedFiles = created;
            event.commit();
        }
    }
}
