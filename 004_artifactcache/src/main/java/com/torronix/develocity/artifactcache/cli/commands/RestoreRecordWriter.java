/*
 * Writes a record of which Gradle and Maven artifacts a restore served, using the Gradle user home
 * and Maven mergers. It collects the file hashes of restored entries whose location and element
 * type match. These are stored as a sorted list with the serving Edge's URL and name and the
 * restore time, as JSON passed through RestoreRecordFormat. Nothing is written when no Edge
 * location served the restore or when no hashes were found. Write failures are logged as warnings
 * and never thrown.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.obfuscated.content.CacheLocation;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheLocation.ToolCacheLocation;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.GradleContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.MavenContentType;
import com.torronix.develocity.artifactcache.obfuscated.edge.EdgeLocation;
import com.torronix.develocity.artifactcache.obfuscated.hashing.FileHasher;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.remote.EdgeServer;
import com.torronix.develocity.artifactcache.obfuscated.support.ContentCache.RestoredContent;
import com.torronix.develocity.artifactcache.obfuscated.support.ContentCache.CacheOperationResult;
import com.torronix.develocity.artifactcache.obfuscated.support.ContentMergerRegistry;
import com.torronix.develocity.artifactcache.obfuscated.support.JsonMapper;
import com.torronix.develocity.artifactcache.restorerecord.ImmutableRestoreRecord;
import com.torronix.develocity.artifactcache.restorerecord.ImmutableRestoreRecordEdge;
import com.torronix.develocity.artifactcache.restorerecord.RestoreRecord_1;
import com.torronix.develocity.artifactcache.restorerecord.RestoreRecordEdge_1;
import com.torronix.develocity.artifactcache.restorerecord.RestoreRecordFormat;
import com.torronix.develocity.artifactcache.restorerecord.RestoreRecordPaths;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Writes restore record files listing the hashes of the Gradle and Maven artifacts a restore served.
 */
class RestoreRecordWriter {

    private static final RestoreRecordPaths recordFactory =
            RestoreRecordPaths.create();

    /**
     * Only these element types count for the Gradle record. Other Gradle content is ignored.
     */
    private static final Set<ElementType> gradleArtifactTypes = Set.of(
            GradleContentType.GRADLE_MODULES_FILES,
            GradleContentType.GRADLE_GENERATED_JARS
    );

    private static final Set<ElementType> mavenArtifactTypes = Set.of(
            MavenContentType.MAVEN_DEPENDENCY
    );

    private final ConsoleLogger logger;

    RestoreRecordWriter(ConsoleLogger logger) {
        this.logger = logger;
    }

    /**
     * Stores a restore record for the Gradle user home and the Maven target, where present.
     */
    void writeRestoreRecords(
            CacheOperationResult cacheOperationResult,
            Optional<EdgeLocation> edgeLocation,
            ContentMergerRegistry mergers,
            Instant restoredAt
    ) {
        if (edgeLocation.isEmpty()) {
            logger.info("Not writing a restore record: no Edge location served this restore.");
            return;
        }

        // The record file lives under the Gradle user home root, and restored content is matched
        // by GRADLE_USER_HOME.
        mergers.findMerger(ToolCacheLocation.GRADLE_USER_HOME).ifPresent(merger -> writeRecord(
                "Gradle",
                recordFactory.recordFile(merger.getContentRoot().path()),
                ToolCacheLocation.GRADLE_USER_HOME,
                gradleArtifactTypes,
                cacheOperationResult,
                edgeLocation.get(),
                restoredAt
        ));

        // The merger is looked up by MAVEN_M2, but restored content is matched by
        // MAVEN_REPOSITORY.
        mergers.findMerger(ToolCacheLocation.MAVEN_M2).ifPresent(merger -> writeRecord(
                "Maven",
                recordFactory.recordFile(merger.getContentRoot().path()),
                ToolCacheLocation.MAVEN_REPOSITORY,
                mavenArtifactTypes,
                cacheOperationResult,
                edgeLocation.get(),
                restoredAt
        ));
    }

    private void writeRecord(
            String buildType,
            Path recordFile,
            CacheLocation contentType,
            Set<ElementType> artifactTypes,
            CacheOperationResult cacheOperationResult,
            EdgeLocation edgeLocation,
            Instant restoredAt
    ) {
        // Catching Throwable keeps a Gradle failure from preventing the Maven record, since both
        // calls run in sequence.
        try {
            List<Long> contentHashes = collectRestoredHashes(cacheOperationResult, contentType, artifactTypes);
            // No file is written or deleted here, so a record left by an earlier restore stays in
            // place.
            if (contentHashes.isEmpty()) {
                logger.info("Not writing the %s restore record: this restore served no %s artifacts.", buildType, buildType);
                return;
            }
            RestoreRecord_1 record = ImmutableRestoreRecord.builder()
                    .edge(toEdgeRecord(edgeLocation))
                    .timestamp(restoredAt.toString())
                    .entries(contentHashes)
                    .build();
            Files.createDirectories(recordFile.getParent());
            // The JSON bytes are encoded by RestoreRecordFormat before writing. Files.write
            // replaces any existing record.
            Files.write(recordFile, RestoreRecordFormat.encode(JsonMapper.getMapper().writeValueAsBytes(record)));
            logger.info("Stored %s restore record listing %s artifacts at %s", buildType, contentHashes.size(), recordFile);
        } catch (Throwable e) {
            // Best effort: a failed record is only logged
            logger.warn("Failed to write %s restore record at %s: %s", buildType, recordFile, describeFailure(e));
        }
    }

    private static RestoreRecordEdge_1 toEdgeRecord(EdgeLocation edgeLocation) {
        EdgeServer edge = edgeLocation.edge();
        return ImmutableRestoreRecordEdge.builder()
                .url(edge.url().toString())
                .locationName(edge.name())
                .build();
    }

    private List<Long> collectRestoredHashes(
            CacheOperationResult cacheOperationResult,
            CacheLocation contentType,
            Set<ElementType> artifactTypes
    ) {
        // The TreeSet removes duplicates and sorts ascending: files hashing to 7, 3 and 7 give [3,
        // 7].
        TreeSet<Long> hashes = new TreeSet<>();
        int skippedEntries = 0;
        for (RestoredContent cacheEntry : cacheOperationResult.restoredContent()) {
            // An entry counts only if both its location and its element type match.
            if (!contentType.equals(cacheEntry.contentRoot().location())
                    || !artifactTypes.contains(cacheEntry.elementType())) {
                continue;
            }
            try {
                collectHashes(cacheEntry.path(), hashes);
            } catch (IOException | UncheckedIOException e) {
                skippedEntries++;
            }
        }
        if (skippedEntries > 0) {
            logger.warn("Could not list %s restored cache entries; the restore record omits their artifacts.", skippedEntries);
        }
        return List.copyOf(hashes);
    }

    @SuppressFBWarnings(value = "SECPTI", justification = "Walks a directory the restore itself just created under a configured content root")
    private static void collectHashes(Path restoredEntry, Set<Long> hashes) throws IOException {
        // A single file is hashed directly. A path that is neither a file nor a directory adds
        // nothing and raises nothing.
        if (Files.isRegularFile(restoredEntry)) {
            hashes.add(FileHasher.hash(restoredEntry));
            return;
        }
        if (!Files.isDirectory(restoredEntry)) {
            return;
        }
        // Files.walk recurses into subdirectories, and try-with-resources closes the stream so its
        // directory handles are released.
        try (Stream<Path> files = Files.walk(restoredEntry)) {
            files.filter(Files::isRegularFile)
                    .forEach(file -> hashes.add(FileHasher.hash(file)));
        }
    }

    private static String describeFailure(Throwable failure) {
        // Falls back to the class name when there is no message, for example
        // "NullPointerException".
        return failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
    }

}
