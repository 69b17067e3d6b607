/*
 * Tracks one restore run. Each cached item gets a RestoreEntry from startEntry, and the entry
 * records its outcome, byte count, timing and trust classification and logs one line per outcome.
 * restore() folds every entry recorded so far into a RestoreSummary, using the RestoreStatistics
 * helpers to build size statistics and durations keyed both by CacheEntryType and by ElementType.
 * Session timing starts when the object is constructed, not when the first entry starts.
 */
package com.torronix.develocity.artifactcache.obfuscated.restore;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheEntryType;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheRoot;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.TrustClass;
import com.torronix.develocity.artifactcache.obfuscated.docker.LoadedImage;
import com.torronix.develocity.artifactcache.obfuscated.format.DurationFormatter;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.support.ContentCache;
import com.torronix.develocity.artifactcache.obfuscated.support.ContentCache.CacheOperationResult;
import com.torronix.develocity.artifactcache.obfuscated.support.ContentCache.ClassificationCounts;
import com.torronix.develocity.artifactcache.obfuscated.support.ContentCache.RestoredContent;
import com.torronix.enterprise.java.storage.StorageSize;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class RestoreSession extends RestoreStatistics {
    /**
     * Holds every entry ever created, whatever its outcome; restore() summarizes all of them,
     * including any still in STARTED.
     */
    private final List<RestoreEntry> operations = new ArrayList<>();
    private final Instant startedAt = Instant.now();
    private final ConsoleLogger consoleLogger;

    public RestoreSession(ConsoleLogger consoleLogger) {
        this.consoleLogger = consoleLogger;
        consoleLogger.info("Starting operation: restore");
    }

    public CacheOperationResult restore(@Nullable String usedManifestName, @Nullable String refreshReason, List<LoadedImage> dockerImages) {
        return restore(usedManifestName, refreshReason, dockerImages, List.of());
    }

    public CacheOperationResult restore(@Nullable String usedManifestName, @Nullable String refreshReason, List<LoadedImage> dockerImages, List<LoadedImage> dockerBuilderImages) {
        // Measured from session construction, so it covers all entries plus any time spent between
        // them.
        Duration duration = Duration.between(startedAt, Instant.now());
        consoleLogger.info("Completed %s restore operations in %s ms", operations.size(), duration.toMillis());
        // Each statistics map groups all entries, so counts include NOT_FOUND, SKIPPED, FAILED and
        // still-STARTED entries. Only restored entries carry nonzero bytes and elapsed time,
        // because markRestored is the only place those are set. The classification counts look
        // only at RESTORED entries that were given a classification.
        return new RestoreSummary(
                usedManifestName,
                refreshReason,
                dockerImages,
                dockerBuilderImages,
                summarizeSizes(operations, RestoreEntry::entryTypeName, RestoreEntry::outcome, RestoreEntry::bytesRestored),
                sumDurations(operations, RestoreEntry::entryTypeName, RestoreEntry::elapsed),
                summarizeSizes(operations, RestoreEntry::entryType, RestoreEntry::outcome, RestoreEntry::bytesRestored),
                sumDurations(operations, RestoreEntry::entryType, RestoreEntry::elapsed),
                duration,
                collectRestored(operations),
                countByType(operations, entry -> entry.outcome() == CacheOperationResult.EntryOutcome.RESTORED, RestoreEntry::entryTypeName, RestoreEntry::appliedClassification)
        );
    }

    /**
     * Shortcut for a run with no manifest name, no refresh reason and no loaded images.
     */
    public CacheOperationResult restore() {
        return restore(null, null, List.of());
    }

    /**
     * Only RESTORED entries that have both a content root and a cache path produce a
     * RestoredContent; image entries from startEntry(String) have neither and are left out.
     */
    private static List<RestoredContent> collectRestored(List<RestoreEntry> operations) {
        return operations.stream()
            .filter(entry -> entry.outcome() == CacheOperationResult.EntryOutcome.RESTORED)
            .flatMap(entry -> entry.toContentEntry().stream())
            .toList();
    }

    /**
     * Creates an image entry with no cache path or content root, so its log lines show only the
     * key and it never appears in restoredContent().
     */
    public RestoreEntry startEntry(String cacheKey) {
        return newEntry(ElementType.ImageElementType.instance(), cacheKey, Optional.empty(), Optional.empty());
    }

    public RestoreEntry startEntry(ElementType entryType, String cacheKey, Path cachePath, CacheRoot contentRoot) {
        return newEntry(entryType, cacheKey, Optional.of(cachePath), Optional.of(contentRoot));
    }

    /**
     * The entry is registered before it is returned, so the summary counts it even if the caller
     * never calls start() or any mark method.
     */
    private RestoreEntry newEntry(ElementType entryType, String cacheKey, Optional<Path> cachePath, Optional<CacheRoot> contentRoot) {
        RestoreEntry entry = new RestoreEntry(entryType, cacheKey, cachePath, contentRoot, consoleLogger);
        operations.add(entry);
        return entry;
    }

    /**
     * One item being restored. The expected sequence is start(), then one of the mark or log
     * methods; outcome is STARTED from construction, even before start() is called.
     */
    public static class RestoreEntry {

        private final ConsoleLogger consoleLogger;

        private final String cacheKey;
        private final Optional<Path> cachePath;
        private final Optional<CacheRoot> contentRoot;
        private final ElementType entryType;
        @Nullable
        private volatile Instant startTime;
        private volatile Optional<TrustClass> appliedClassification = Optional.empty();

        /**
         * logFailureIfStarted reads this to tell whether a final outcome has already been set.
         */
        volatile CacheOperationResult.EntryOutcome outcome = CacheOperationResult.EntryOutcome.STARTED;

        /**
         * Both stay at zero unless markRestored runs, so entries that were not restored add
         * nothing to byte sums or durations.
         */
        Duration elapsed = Duration.ZERO;
        long bytesRestored = 0;

        RestoreEntry(
            ElementType entryType,
            String cacheKey,
            Optional<Path> cachePath,
            Optional<CacheRoot> contentRoot,
            ConsoleLogger consoleLogger
        ) {
            this.entryType = entryType;
            this.cacheKey = cacheKey;
            this.cachePath = cachePath;
            this.contentRoot = contentRoot;
            this.consoleLogger = consoleLogger;
        }

        /**
         * Resets the outcome to STARTED and records the start time that markRestored measures
         * from.
         */
        public void start() {
            outcome = CacheOperationResult.EntryOutcome.STARTED;
            startTime = Instant.now();
        }

        public void markRestored(long bytes) {
            markRestored(bytes, Optional.empty());
        }

        public void markRestored(long bytes, Optional<TrustClass> appliedClassification) {
            this.outcome = CacheOperationResult.EntryOutcome.RESTORED;
            this.bytesRestored = bytes;
            this.appliedClassification = appliedClassification;
            // Throws NullPointerException if start() was never called; by then outcome, bytes and
            // classification have already been set.
            this.elapsed = Duration.between(Objects.requireNonNull(startTime), Instant.now());

            StorageSize size = StorageSize.ofBytes(bytes);
            // For example, an image entry with key k1, no root, no path and no classification logs
            // as "Restored image (key: k1, <size> in <duration>)".
            consoleLogger.info("Restored %s (key: %s%s%s, %s in %s%s)",
                kindName(),
                cacheKey,
                contentRootLog(contentRoot),
                toCachePathLog(cachePath),
                size,
                DurationFormatter.format(elapsed),
                toClassificationLog(appliedClassification));
        }

        public void markNotFound() {
            outcome = CacheOperationResult.EntryOutcome.NOT_FOUND;
            // capitalize turns the kind into "Image" or "Content" at the start of the message.
            consoleLogger.info("%s not found in cache (key: %s%s%s)", StringUtils.capitalize(kindName()), cacheKey, contentRootLog(contentRoot), toCachePathLog(cachePath));
        }

        public void markSkipped() {
            outcome = CacheOperationResult.EntryOutcome.SKIPPED;
            consoleLogger.info("Content already exists in target (key: %s%s%s)", cacheKey, contentRootLog(contentRoot), toCachePathLog(cachePath));
        }

        /**
         * Sets the same outcome as logFailure but logs at warn level; logFailure logs at info, and
         * logFailureWithError logs at error with the throwable attached.
         */
        public void markFailed(String reason) {
            outcome = CacheOperationResult.EntryOutcome.FAILED;
            consoleLogger.warn("Could not restore %s (key: %s%s%s, reason: %s)", kindName(), cacheKey, contentRootLog(contentRoot), toCachePathLog(cachePath), reason);
        }

        public void logFailure(String reason) {
            outcome = CacheOperationResult.EntryOutcome.FAILED;
            consoleLogger.info("Could not restore %s (key: %s%s%s, reason: %s)", kindName(), cacheKey, contentRootLog(contentRoot), toCachePathLog(cachePath), reason);
        }

        /**
         * Acts only while the outcome is still STARTED, so an entry already marked restored, not
         * found, skipped or failed keeps its outcome and no second line is logged.
         */
        public void logFailureIfStarted(String reason) {
            if (outcome != CacheOperationResult.EntryOutcome.STARTED) {
                return;
            }
            logFailure(reason);
        }

        public void logFailureWithError(String reason, Throwable error) {
            outcome = CacheOperationResult.EntryOutcome.FAILED;
            // The message is formatted before the call because the throwable is passed as a
            // separate argument.
            consoleLogger.error("Could not restore %s (key: %s%s%s, reason: %s)".formatted(kindName(), cacheKey, contentRootLog(contentRoot), toCachePathLog(cachePath), reason), error);
        }

        private Optional<RestoredContent> toContentEntry() {
            // The cache path is resolved against the root's path; if the cache path is absolute,
            // Path.resolve returns it unchanged.
            return contentRoot.flatMap(root -> cachePath.map(path -> new RestoredContent(entryType, root, root.path().resolve(path))));
        }

        private CacheOperationResult.EntryOutcome outcome() {
            return outcome;
        }

        private Optional<TrustClass> appliedClassification() {
            return appliedClassification;
        }

        private long bytesRestored() {
            return bytesRestored;
        }

        private Duration elapsed() {
            return elapsed;
        }

        private ElementType entryType() {
            return entryType;
        }

        private CacheEntryType entryTypeName() {
            return entryType.getCacheEntryType();
        }

        private String kindName() {
            // Any entry type other than IMAGE_ENTRY is reported as content.
            return (entryTypeName() == CacheEntryType.IMAGE_ENTRY) ? "image" : "content";
        }

        private static String toCachePathLog(Optional<Path> cachePath) {
            return cachePath.map(p -> ", path: %s".formatted(p)).orElse("");
        }

        private static String contentRootLog(Optional<CacheRoot> contentRoot) {
            // Each of these helpers returns an empty string when its value is absent, so the log
            // message simply leaves that field out.
            return contentRoot.map(root -> ", type: %s".formatted(root.location().getDisplayName())).orElse("");
        }

        private static String toClassificationLog(Optional<TrustClass> appliedClassification) {
            return appliedClassification.map(classification -> ", classification: %s".formatted(classification)).orElse("");
        }
    }

    /**
     * Holds the result of one restore() call. Lookups for a type, element or outcome with no
     * entries fall back to empty maps, EMPTY_STATISTICS or Duration.ZERO, so they return 0 instead
     * of failing.
     */
    public record RestoreSummary(
        @Nullable String manifestName,
        @Nullable String refreshReason,
        List<LoadedImage> dockerImages,
        List<LoadedImage> dockerBuilderImages,
        Map<CacheEntryType, Map<CacheOperationResult.EntryOutcome, LongSummaryStatistics>> sizeStatsByType,
        Map<CacheEntryType, Duration> durationByType,
        Map<ElementType, Map<CacheOperationResult.EntryOutcome, LongSummaryStatistics>> sizeStatsByEntry,
        Map<ElementType, Duration> durationByEntry,
        Duration duration,
        List<RestoredContent> restoredEntries,
        Map<CacheEntryType, ContentCache.ClassificationCounts> classificationCounts
    ) implements CacheOperationResult {
        @Override
        public ClassificationCounts classificationCountsFor(CacheEntryType entryType) {
            return classificationCounts.getOrDefault(entryType, ClassificationCounts.EMPTY_COUNTS);
        }

        @Override
        public long entryCount() {
            // Sums the counts over every type and outcome, so each recorded entry counts exactly
            // once whatever its outcome.
            return sizeStatsByType.values().stream()
                .flatMap(map -> map.values().stream())
                .mapToLong(LongSummaryStatistics::getCount)
                .sum();
        }

        @Override
        public long totalBytes() {
            // Only restored entries carry bytes, so this is in effect the total restored size.
            return sizeStatsByType.values().stream()
                .flatMap(map -> map.values().stream())
                .mapToLong(LongSummaryStatistics::getSum)
                .sum();
        }

        @Override
        public long entryCountByType(CacheEntryType entryType, EntryOutcome outcome) {
            return sizeStatsByType.getOrDefault(entryType, Collections.emptyMap())
                .getOrDefault(outcome, EMPTY_STATISTICS).getCount();
        }

        @Override
        public long entryCountByElement(ElementType entryType, EntryOutcome outcome) {
            return sizeStatsByEntry.getOrDefault(entryType, Collections.emptyMap())
                .getOrDefault(outcome, EMPTY_STATISTICS).getCount();
        }

        @Override
        public long bytesByType(CacheEntryType entryType, EntryOutcome outcome) {
            return sizeStatsByType.getOrDefault(entryType, Collections.emptyMap())
                .getOrDefault(outcome, EMPTY_STATISTICS).getSum();
        }

        @Override
        public long bytesByElement(ElementType entryType, EntryOutcome outcome) {
            return sizeStatsByEntry.getOrDefault(entryType, Collections.emptyMap())
                .getOrDefault(outcome, EMPTY_STATISTICS).getSum();
        }

        @Override
        public Duration durationOfType(CacheEntryType entryType) {
            return durationByType.getOrDefault(entryType, Duration.ZERO);
        }

        @Override
        public Duration durationOfElement(ElementType entryType) {
            return durationByEntry.getOrDefault(entryType, Duration.ZERO);
        }

        @Override
        public Set<ElementType> elementTypes() {
            // Contains every ElementType with at least one entry, because sumDurations creates a
            // key for each type it sees, even when the summed duration is zero.
            return durationByEntry.keySet();
        }

        @Override
        public List<RestoredContent> restoredContent() {
            return restoredEntries;
        }

        @Override
        public Optional<String> optionalManifestName() {
            return Optional.ofNullable(manifestName);
        }

        @Override
        public Optional<String> optionalRefreshReason() {
            return Optional.ofNullable(refreshReason);
        }

        @Override
        public List<LoadedImage> images() {
            return dockerImages;
        }

        @Override
        public List<LoadedImage> builderImages() {
            return dockerBuilderImages;
        }

        @Override
        public Duration duration() {
            return duration;
        }
    }
}
