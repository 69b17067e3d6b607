/*
 * Tracks one store run. The constructor logs the start and starts the clock, and each entry gets
 * an observer from startEntry. One of the observer's outcome methods records and logs what
 * happened to that entry. complete then turns every observer into an outcome of a CacheResult,
 * together with the run's duration. The entry list is guarded by the session's lock, and each
 * observer's result fields are volatile, so writes from other threads are seen when complete reads
 * them.
 */
package com.torronix.develocity.artifactcache.obfuscated.restore;

import com.torronix.develocity.artifactcache.obfuscated.content.CacheEntryType;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.TrustClass;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.support.ContentCache.CacheResult;
import com.torronix.develocity.artifactcache.obfuscated.support.ContentCache.CacheResult.StoreOutcome;
import com.torronix.enterprise.java.storage.StorageSize;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** The entries of one store, each with its outcome, and their summary. */
public class StoreSession {

    /**
     * Insertion order is kept, so the outcomes in the result follow the order of the startEntry
     * calls.
     */
    private final List<StoreObserver> entries = new ArrayList<>();
    private final Instant startedAt = Instant.now();
    private final ConsoleLogger consoleLogger;

    public StoreSession(ConsoleLogger consoleLogger) {
        this.consoleLogger = consoleLogger;
        consoleLogger.info("Starting operation: store");
    }

    public synchronized StoreObserver startEntry(ElementType type, String cacheKey, String path) {
        StoreObserver observer = new StoreObserver(type, cacheKey, path, consoleLogger);
        entries.add(observer);
        return observer;
    }

    /**
     * Reads each observer once. An observer that got no outcome call still appears, as FAILED with
     * 0 bytes and zero elapsed time.
     */
    public synchronized CacheResult complete() {
        Duration duration = Duration.between(startedAt, Instant.now());
        consoleLogger.info("Completed %s store operations in %s ms", entries.size(), duration.toMillis());
        return new CacheResult(entries.stream()
            .map(entry -> new CacheResult.Outcome(entry.type, entry.outcome, entry.bytes, entry.elapsed()))
            .toList(), duration);
    }

    /** What happened to one entry of a store. Without a call, an entry counts as failed. */
    public static class StoreObserver {
        private final ElementType type;
        private final String cacheKey;
        private final String path;
        private final ConsoleLogger consoleLogger;
        private final Instant startedAt = Instant.now();
        /**
         * Starts as FAILED so that an entry that is never reported counts as a failure.
         */
        private volatile StoreOutcome outcome = StoreOutcome.FAILED;
        private volatile long bytes;
        private volatile Instant completedAt;

        StoreObserver(ElementType type, String cacheKey, String path, ConsoleLogger consoleLogger) {
            this.type = type;
            this.cacheKey = cacheKey;
            this.path = path;
            this.consoleLogger = consoleLogger;
        }

        private String kind() {
            // Only image entries are called "image" in log lines; every other type is "content".
            return type.getCacheEntryType() == CacheEntryType.IMAGE_ENTRY ? "image" : "content";
        }

        /**
         * Every outcome method ends here, so a later call overwrites an earlier outcome, its byte
         * count and its end time.
         */
        private void complete(StoreOutcome outcome, long bytes) {
            this.outcome = outcome;
            this.bytes = bytes;
            this.completedAt = Instant.now();
        }

        private Duration elapsed() {
            // Zero until an outcome method has run. For example, an outcome recorded 250 ms after
            // the observer was created gives 250 ms.
            return completedAt == null ? Duration.ZERO : Duration.between(startedAt, completedAt);
        }

        public void onStored(long size) {
            stored(size, Optional.empty());
        }

        /**
         * When present, the classification is appended to the log line after the size; onStored
         * passes none.
         */
        public void stored(long size, Optional<TrustClass> appliedClassification) {
            complete(StoreOutcome.STORED, size);
            consoleLogger.info("Stored %s (key: %s, path: %s, %s%s)", kind(), cacheKey, path, StorageSize.ofBytes(size),
                appliedClassification.map(c -> ", classification: " + c).orElse(""));
        }

        /** The cache already holds the entry. */
        public void existing(long size) {
            // Keeps the given size as the byte count, and logs only at debug level.
            complete(StoreOutcome.EXISTING, size);
            consoleLogger.debug("Content already present in cache (key: %s, path: %s)", cacheKey, path);
        }

        public void failed(String reason) {
            // Failures record 0 bytes.
            complete(StoreOutcome.FAILED, 0);
            consoleLogger.warn("Could not store %s (key: %s, path: %s, reason: %s)", kind(), cacheKey, path, reason);
        }

        /**
         * Same outcome as failed, but logged at info level rather than as a warning.
         */
        public void logFailure(String reason) {
            complete(StoreOutcome.FAILED, 0);
            consoleLogger.info("Could not store %s (key: %s, path: %s, reason: %s)", kind(), cacheKey, path, reason);
        }

        public void blocked(String ruleIds) {
            // Counted as BLOCKED, not FAILED, and logged as a notice with the matching rule ids.
            complete(StoreOutcome.BLOCKED, 0);
            consoleLogger.notice("Not storing %s (key: %s, path: %s): rejected by Artifact Cache block rule %s", kind(), cacheKey, path, ruleIds);
        }

        public void missingIdentity() {
            // Goes through failed, so it is logged as a warning.
            failed("the cache requires an identity for this content");
        }
    }
}
