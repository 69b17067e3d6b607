/*
 * Turns the outcome of a cache restore (ContentCache.CacheOperationResult) or a cache store
 * (ContentCache.CacheResult) into immutable metric records, with one family of records per
 * direction. In each direction, a per-category record is built by a generic of helper from three
 * accessor functions and a key. A top-level record is filled from a result by
 * cacheMetricsForSuccess, or with zeros and a message by cacheMetricsForError. Building a success
 * record also commits one content-type event per element type, while per-category events are
 * committed separately through maybeCommitMetricsEvents. The top-level records expose sums over
 * their artifact-cache and setup-cache parts, and an absent part counts as zero.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.support.ContentCache;
import com.torronix.develocity.artifactcache.obfuscated.events.ArtifactCacheContentTypeEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.ArtifactCacheEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.SetupCacheContentTypeEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.SetupCacheEvent;
import com.torronix.develocity.artifactcache.obfuscated.docker2.CacheFeatures;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheEntryType;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.obfuscation.KeepRecord;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.ToLongBiFunction;
import java.util.stream.Collectors;

public class ArtifactCacheMetrics {

    /**
     * Only the presence of this key in the supplied environment map is checked, so any value turns
     * on the per-element-type map in the success records of both directions.
     */
    public static final String EXTENDED_METRICS_ENV_VAR = "DEVELOCITY_ARTIFACT_CACHE_INTERNAL_ENABLE_EXTENDED_METRICS";

    /**
     * Restore counts for one category of entries; when built through of, artifactsCount is the sum
     * of the four outcome counts and only restored entries contribute bytes.
     */
    @KeepRecord
    record CacheEntryMetrics(
        long artifactsCount,
        long restoredArtifactsCount,
        long restoredArtifactsSizeInBytes,
        long notFoundArtifactsCount,
        long skippedArtifactsCount,
        long failedArtifactsCount,
        long serialDurationInMillis
    ) {

        /**
         * Measures one CacheEntryType by passing the result's type-keyed accessors into the
         * generic helper.
         */
        static CacheEntryMetrics of(CacheEntryType entryType, ContentCache.CacheOperationResult result) {
            return of(result::entryCountByType, result::bytesByType, result::durationOfType, entryType);
        }

        /**
         * Measures one ElementType through the element-keyed accessors, which gives the
         * per-content-type breakdown.
         */
        static CacheEntryMetrics of(ElementType contentElementType, ContentCache.CacheOperationResult result) {
            return of(result::entryCountByElement, result::bytesByElement, result::durationOfElement, contentElementType);
        }

        /**
         * Asks the accessors for each of the four EntryOutcome values under the same key and
         * derives the total from them; for example restored 5, not found 2, skipped 1 and failed 0
         * give artifactsCount 8, and only the RESTORED byte count is read.
         */
        private static <T> CacheEntryMetrics of(
            ToLongBiFunction<T, ContentCache.CacheOperationResult.EntryOutcome> entryCount,
            ToLongBiFunction<T, ContentCache.CacheOperationResult.EntryOutcome> bytesCount,
            Function<T, Duration> serialDuration,
            T key
        ) {
            long restored = entryCount.applyAsLong(key, ContentCache.CacheOperationResult.EntryOutcome.RESTORED);
            long notFound = entryCount.applyAsLong(key, ContentCache.CacheOperationResult.EntryOutcome.NOT_FOUND);
            long skipped = entryCount.applyAsLong(key, ContentCache.CacheOperationResult.EntryOutcome.SKIPPED);
            long failed = entryCount.applyAsLong(key, ContentCache.CacheOperationResult.EntryOutcome.FAILED);
            long total = restored + notFound + skipped + failed;
            long restoredBytes = bytesCount.applyAsLong(key, ContentCache.CacheOperationResult.EntryOutcome.RESTORED);
            // Duration.toMillis drops the sub-millisecond part, so a serial duration of 1.9 ms is
            // recorded as 1.
            return new CacheEntryMetrics(
                total,
                restored,
                restoredBytes,
                notFound,
                skipped,
                failed,
                serialDuration.apply(key).toMillis()
            );
        }

        /**
         * All-zero instance, used by the error factory so that enabled categories get zero counts
         * rather than null.
         */
        static CacheEntryMetrics empty() {
            return new CacheEntryMetrics(0, 0, 0, 0, 0, 0, 0);
        }

        /**
         * Fields are copied into the event only when shouldCommit returns true; otherwise the
         * event object is dropped without commit. The type argument is the category label that
         * maybeCommitMetricsEvents passes in.
         */
        void maybeCommitEvent(String type) {
            ArtifactCacheEvent artifactCacheEvent = new ArtifactCacheEvent();
            if (artifactCacheEvent.shouldCommit()) {
                artifactCacheEvent.type = type;
                artifactCacheEvent.artifactsCount = artifactsCount;
                artifactCacheEvent.restoredArtifactsCount = restoredArtifactsCount;
                artifactCacheEvent.restoredArtifactsSizeInBytes = restoredArtifactsSizeInBytes;
                artifactCacheEvent.notFoundArtifactsCount = notFoundArtifactsCount;
                artifactCacheEvent.skippedArtifactsCount = skippedArtifactsCount;
                artifactCacheEvent.failedArtifactsCount = failedArtifactsCount;
                artifactCacheEvent.serialDurationInMillis = serialDurationInMillis;
                artifactCacheEvent.commit();
            }
        }

        /**
         * Uses the same shouldCommit gating as maybeCommitEvent, but tags a content-type event
         * with an element type's content name.
         */
        void maybeCommitContentTypeEvent(String contentType) {
            ArtifactCacheContentTypeEvent artifactCacheContentTypeEvent = new ArtifactCacheContentTypeEvent();
            if (artifactCacheContentTypeEvent.shouldCommit()) {
                artifactCacheContentTypeEvent.contentType = contentType;
                artifactCacheContentTypeEvent.artifactsCount = artifactsCount;
                artifactCacheContentTypeEvent.restoredArtifactsCount = restoredArtifactsCount;
                artifactCacheContentTypeEvent.restoredArtifactsSizeInBytes = restoredArtifactsSizeInBytes;
                artifactCacheContentTypeEvent.notFoundArtifactsCount = notFoundArtifactsCount;
                artifactCacheContentTypeEvent.skippedArtifactsCount = skippedArtifactsCount;
                artifactCacheContentTypeEvent.failedArtifactsCount = failedArtifactsCount;
                artifactCacheContentTypeEvent.serialDurationInMillis = serialDurationInMillis;
                artifactCacheContentTypeEvent.commit();
            }
        }

    }

    /**
     * Container image figures supplied by the caller and stored unchanged; the loaded size is a
     * boxed Long so it can be null.
     */
    @KeepRecord
    public record ContainerImageMetrics(
        long restoredContainerImagesCount,
        long droppedContainerImagesCount,
        long loadDurationInMillis,
        @Nullable Long loadedContainerImagesSizeInBytes
    ) {
    }

    /**
     * Result of a restore. The category entries are null when the matching feature is off, and
     * extendedCacheMetrics is null unless the environment key is present. The success factory
     * leaves errorMessage null and the error factory sets it.
     */
    @KeepRecord
    public record CacheMetrics(
        long operationsCount,
        long operationsSizeInBytes,
        long imagesCount,
        long restoredImagesCount,
        long notFoundImagesCount,
        long failedImagesCount,
        @Nullable CacheEntryMetrics artifactCacheMetrics,
        @Nullable CacheEntryMetrics setupCacheMetrics,
        @Nullable Map<String, CacheEntryMetrics> extendedCacheMetrics,
        @Nullable ContainerImageMetrics containerImageMetrics,
        long wallClockDurationInMillis,
        @Nullable String usedImageName,
        @Nullable String errorMessage
    ) {

        /**
         * The steps run in a fixed order: image counts, then the per-element map and its events,
         * then the optional extended map, then the record. Content-type events are committed even
         * when the extended map is left out.
         */
        static CacheMetrics cacheMetricsForSuccess(
            ContentCache.CacheOperationResult cacheOperationResult,
            CacheFeatures cacheFeatures,
            Map<String, String> env,
            @Nullable ContainerImageMetrics containerImageMetrics
        ) {
            // imagesCount sums the RESTORED, NOT_FOUND and FAILED image outcomes read here, for
            // example 2 + 1 + 0 = 3.
            long imagesRestored = cacheOperationResult.entryCountByType(CacheEntryType.IMAGE_ENTRY, ContentCache.CacheOperationResult.EntryOutcome.RESTORED);
            long imagesNotFound = cacheOperationResult.entryCountByType(CacheEntryType.IMAGE_ENTRY, ContentCache.CacheOperationResult.EntryOutcome.NOT_FOUND);
            long imagesFailed = cacheOperationResult.entryCountByType(CacheEntryType.IMAGE_ENTRY, ContentCache.CacheOperationResult.EntryOutcome.FAILED);
            long imagesCount = imagesRestored + imagesNotFound + imagesFailed;

            // Keys are ElementType.contentName values. Collectors.toMap throws
            // IllegalStateException if two element types share a content name, and an empty
            // elementTypes collection yields an empty map.
            Map<String, CacheEntryMetrics> cacheMetricsMap = cacheOperationResult.elementTypes()
                .stream()
                .collect(Collectors.toMap(ElementType::contentName, elementType -> CacheEntryMetrics.of(elementType, cacheOperationResult)));
            // Events are emitted once for each success record built, whether or not the map is
            // kept in the record.
            cacheMetricsMap.forEach((contentType, metric) -> metric.maybeCommitContentTypeEvent(contentType));

            // The same map instance feeds both the events above and the record, so no per-element
            // figures are computed twice.
            Map<String, CacheEntryMetrics> maybeExtendedMetrics = env.containsKey(EXTENDED_METRICS_ENV_VAR) ? cacheMetricsMap : null;

            // Category entries are computed only for enabled features; a disabled feature leaves
            // null, which the summing accessors read as zero. An empty usedImageName Optional
            // becomes null, and the null errorMessage marks success.
            return new CacheMetrics(
                cacheOperationResult.entryCount(),
                cacheOperationResult.totalBytes(),
                imagesCount,
                imagesRestored,
                imagesNotFound,
                imagesFailed,
                cacheFeatures.isArtifactCacheEnabled() ? CacheEntryMetrics.of(CacheEntryType.ARTIFACT_CACHE_ENTRY, cacheOperationResult) : null,
                cacheFeatures.isSetupCacheEnabled() ? CacheEntryMetrics.of(CacheEntryType.SETUP_CACHE_ENTRY, cacheOperationResult) : null,
                maybeExtendedMetrics,
                containerImageMetrics,
                cacheOperationResult.duration().toMillis(),
                cacheOperationResult.usedImageName().orElse(null),
                null
            );
        }

        /**
         * With null cacheFeatures both category entries are null; otherwise each enabled feature
         * gets an all-zero entry. All counters and the duration are zero, and the extended map,
         * container metrics and image name are null.
         */
        static CacheMetrics cacheMetricsForError(
            String errorMessage,
            @Nullable CacheFeatures cacheFeatures
        ) {
            return new CacheMetrics(
                0,
                0,
                0,
                0,
                0,
                0,
                cacheFeatures != null && cacheFeatures.isArtifactCacheEnabled() ? CacheEntryMetrics.empty() : null,
                cacheFeatures != null && cacheFeatures.isSetupCacheEnabled() ? CacheEntryMetrics.empty() : null,
                null,
                null,
                0,
                null,
                errorMessage
            );
        }

        // Aggregated metrics for artifact cache and setup cache entries

        public long artifactsCount() {
            // Each aggregate adds the artifact-cache and setup-cache values and counts an absent
            // part as 0; for example, a null artifact cache plus a setup cache with 8 artifacts
            // gives 8.
            return artifactCacheOptional().map(CacheEntryMetrics::artifactsCount).orElse(0L) +
                setupCacheOptional().map(CacheEntryMetrics::artifactsCount).orElse(0L);
        }

        public long restoredArtifactsCount() {
            return artifactCacheOptional().map(CacheEntryMetrics::restoredArtifactsCount).orElse(0L) +
                setupCacheOptional().map(CacheEntryMetrics::restoredArtifactsCount).orElse(0L);
        }

        /**
         * Only restored bytes are summed, because CacheEntryMetrics records no sizes for other
         * outcomes.
         */
        public long restoredArtifactSizeInBytes() {
            return artifactCacheOptional().map(CacheEntryMetrics::restoredArtifactsSizeInBytes).orElse(0L) +
                setupCacheOptional().map(CacheEntryMetrics::restoredArtifactsSizeInBytes).orElse(0L);
        }

        public long notFoundArtifactsCount() {
            return artifactCacheOptional().map(CacheEntryMetrics::notFoundArtifactsCount).orElse(0L) +
                setupCacheOptional().map(CacheEntryMetrics::notFoundArtifactsCount).orElse(0L);
        }

        public long skippedArtifactsCount() {
            return artifactCacheOptional().map(CacheEntryMetrics::skippedArtifactsCount).orElse(0L) +
                setupCacheOptional().map(CacheEntryMetrics::skippedArtifactsCount).orElse(0L);
        }

        public long failedArtifactsCount() {
            return artifactCacheOptional().map(CacheEntryMetrics::failedArtifactsCount).orElse(0L) +
                setupCacheOptional().map(CacheEntryMetrics::failedArtifactsCount).orElse(0L);
        }

        // Optionals for artifact cache and setup cache entries

        private Optional<CacheEntryMetrics> artifactCacheOptional() {
            // Wrapping the nullable component lets every aggregate use map and orElse instead of
            // explicit null checks.
            return Optional.ofNullable(artifactCacheMetrics);
        }

        private Optional<CacheEntryMetrics> setupCacheOptional() {
            return Optional.ofNullable(setupCacheMetrics);
        }

        // Events committing
        void maybeCommitMetricsEvents() {
            // Only present categories commit, so a disabled feature emits no event; the two labels
            // here become the event's type value.
            artifactCacheOptional().ifPresent(metrics -> metrics.maybeCommitEvent("artifact-cache"));
            setupCacheOptional().ifPresent(metrics -> metrics.maybeCommitEvent("setup-cache"));
        }
    }

    /**
     * Store counterpart of CacheEntryMetrics. When built through of, failedArtifactsCount already
     * includes blocked entries and blockedArtifactsCount repeats that share, so blocked never
     * exceeds failed and artifactsCount equals stored + existing + failed.
     */
    @KeepRecord
    private record CacheStoreEntryMetrics(
        long artifactsCount,
        long storedArtifactsCount,
        long storedArtifactsSizeInBytes,
        long existingArtifactsCount,
        long existingArtifactsSizeInBytes,
        long failedArtifactsCount,
        long blockedArtifactsCount,
        long serialDurationInMillis
    ) {

        /**
         * Measures one CacheEntryType through the result's entry-keyed accessors.
         */
        static CacheStoreEntryMetrics of(CacheEntryType entryType, ContentCache.CacheResult result) {
            return of(result::entryCount, result::entrySizeInBytes, result::entrySerialDuration, entryType);
        }

        /**
         * Measures one ElementType through the element-keyed accessors for the per-content-type
         * breakdown.
         */
        static CacheStoreEntryMetrics of(ElementType contentElementType, ContentCache.CacheResult result) {
            return of(result::elementCount, result::elementSizeInBytes, result::elementSerialDuration, contentElementType);
        }

        private static <T> CacheStoreEntryMetrics of(
            ToLongBiFunction<T, ContentCache.CacheResult.StoreOutcome> entryCount,
            ToLongBiFunction<T, ContentCache.CacheResult.StoreOutcome> bytesCount,
            Function<T, Duration> serialDuration,
            T key
        ) {
            long stored = entryCount.applyAsLong(key, ContentCache.CacheResult.StoreOutcome.STORED);
            long existing = entryCount.applyAsLong(key, ContentCache.CacheResult.StoreOutcome.EXISTING);
            long blocked = entryCount.applyAsLong(key, ContentCache.CacheResult.StoreOutcome.BLOCKED);
            // Blocked entries are folded into failed before the total is taken, so they are
            // counted once; for example stored 3, existing 4, failed 2 and blocked 1 give
            // failedArtifactsCount 3 and artifactsCount 10.
            long failed = entryCount.applyAsLong(key, ContentCache.CacheResult.StoreOutcome.FAILED) + blocked;
            long total = stored + existing + failed;
            // Byte sizes are read only for the STORED and EXISTING outcomes.
            long storedBytes = bytesCount.applyAsLong(key, ContentCache.CacheResult.StoreOutcome.STORED);
            long existingBytes = bytesCount.applyAsLong(key, ContentCache.CacheResult.StoreOutcome.EXISTING);
            return new CacheStoreEntryMetrics(
                total,
                stored,
                storedBytes,
                existing,
                existingBytes,
                failed,
                blocked,
                serialDuration.apply(key).toMillis()
            );
        }

        /**
         * All-zero instance, used by the store error factory for enabled features.
         */
        static CacheStoreEntryMetrics empty() {
            return new CacheStoreEntryMetrics(0, 0, 0, 0, 0, 0, 0, 0);
        }

        /**
         * Uses the same shouldCommit gating as the restore side, and writes into a SetupCacheEvent
         * whichever category label is passed; the failed count copied here already includes
         * blocked entries.
         */
        void maybeCommitEvent(String type) {
            SetupCacheEvent setupCacheEvent = new SetupCacheEvent();
            if (setupCacheEvent.shouldCommit()) {
                setupCacheEvent.type = type;
                setupCacheEvent.artifactsCount = artifactsCount;
                setupCacheEvent.storedArtifactsCount = storedArtifactsCount;
                setupCacheEvent.storedArtifactsSizeInBytes = storedArtifactsSizeInBytes;
                setupCacheEvent.existingArtifactsCount = existingArtifactsCount;
                setupCacheEvent.existingArtifactsSizeInBytes = existingArtifactsSizeInBytes;
                setupCacheEvent.failedArtifactsCount = failedArtifactsCount;
                setupCacheEvent.serialDurationInMillis = serialDurationInMillis;
                setupCacheEvent.commit();
            }
        }

        /**
         * Content-type variant of the store event, tagged with an element type's content name.
         */
        void maybeCommitContentTypeEvent(String contentType) {
            SetupCacheContentTypeEvent setupCacheContentTypeEvent = new SetupCacheContentTypeEvent();
            if (setupCacheContentTypeEvent.shouldCommit()) {
                setupCacheContentTypeEvent.contentType = contentType;
                setupCacheContentTypeEvent.artifactsCount = artifactsCount;
                setupCacheContentTypeEvent.storedArtifactsCount = storedArtifactsCount;
                setupCacheContentTypeEvent.storedArtifactsSizeInBytes = storedArtifactsSizeInBytes;
                setupCacheContentTypeEvent.existingArtifactsCount = existingArtifactsCount;
                setupCacheContentTypeEvent.existingArtifactsSizeInBytes = existingArtifactsSizeInBytes;
                setupCacheContentTypeEvent.failedArtifactsCount = failedArtifactsCount;
                setupCacheContentTypeEvent.serialDurationInMillis = serialDurationInMillis;
                setupCacheContentTypeEvent.commit();
            }
        }

    }

    /**
     * Container image store figures passed through unchanged from the caller.
     */
    @KeepRecord
    public record ContainerImageStoreMetrics(
        long storedContainerImagesCount,
        long skippedContainerImageReferencesCount,
        long reusedContainerImagesCount,
        long notExportedContainerImagesCount
    ) {
    }

    /**
     * Result of a store, with the same null conventions as CacheMetrics: category entries are null
     * when a feature is off, and the extended map is null unless the environment key is present.
     */
    @KeepRecord
    public record CacheStoreMetrics(
        long operationsCount,
        long operationsSizeInBytes,
        long imagesCount,
        long storedImagesCount,
        long failedImagesCount,
        @Nullable CacheStoreEntryMetrics artifactCacheMetrics,
        @Nullable CacheStoreEntryMetrics setupCacheMetrics,
        @Nullable Map<String, CacheStoreEntryMetrics> extendedCacheMetrics,
        @Nullable ContainerImageStoreMetrics containerImageMetrics,
        long wallClockDurationInMillis,
        @Nullable String errorMessage
    ) {

        /**
         * Mirrors the restore factory over a CacheResult: image counts, then the per-element map
         * with its content-type events, then the optional extended map, then category entries for
         * enabled features.
         */
        static CacheStoreMetrics cacheMetricsForSuccess(
            ContentCache.CacheResult cacheStoreResult,
            CacheFeatures cacheFeatures,
            Map<String, String> env,
            @Nullable ContainerImageStoreMetrics containerImageMetrics
        ) {
            // imagesCount sums only the STORED and FAILED image outcomes read here, for example 4
            // + 1 = 5.
            long imagesStored = cacheStoreResult.entryCount(CacheEntryType.IMAGE_ENTRY, ContentCache.CacheResult.StoreOutcome.STORED);
            long imagesFailed = cacheStoreResult.entryCount(CacheEntryType.IMAGE_ENTRY, ContentCache.CacheResult.StoreOutcome.FAILED);
            long imagesCount = imagesStored + imagesFailed;

            // The same toMap rules apply: duplicate content names throw IllegalStateException, and
            // no element types give an empty map.
            Map<String, CacheStoreEntryMetrics> cacheMetricsMap = cacheStoreResult.contentElementTypes()
                .stream()
                .collect(Collectors.toMap(ElementType::contentName, elementType -> CacheStoreEntryMetrics.of(elementType, cacheStoreResult)));
            cacheMetricsMap.forEach((contentType, metric) -> metric.maybeCommitContentTypeEvent(contentType));

            Map<String, CacheStoreEntryMetrics> maybeExtendedMetrics = env.containsKey(EXTENDED_METRICS_ENV_VAR) ? cacheMetricsMap : null;

            // Operation totals and the wall-clock duration are taken directly from the result, and
            // the null errorMessage marks success.
            return new CacheStoreMetrics(
                cacheStoreResult.operationsCount(),
                cacheStoreResult.operationsSizeInBytes(),
                imagesCount,
                imagesStored,
                imagesFailed,
                cacheFeatures.isArtifactCacheEnabled() ? CacheStoreEntryMetrics.of(CacheEntryType.ARTIFACT_CACHE_ENTRY, cacheStoreResult) : null,
                cacheFeatures.isSetupCacheEnabled() ? CacheStoreEntryMetrics.of(CacheEntryType.SETUP_CACHE_ENTRY, cacheStoreResult) : null,
                maybeExtendedMetrics,
                containerImageMetrics,
                cacheStoreResult.wallClockDuration().toMillis(),
                null
            );
        }

        /**
         * All counters and the duration are zero. Each enabled feature gets an all-zero entry, and
         * null cacheFeatures leaves both entries null.
         */
        static CacheStoreMetrics cacheMetricsForError(
            String errorMessage,
            @Nullable CacheFeatures cacheFeatures
        ) {
            return new CacheStoreMetrics(
                0,
                0,
                0,
                0,
                0,
                cacheFeatures != null && cacheFeatures.isArtifactCacheEnabled() ? CacheStoreEntryMetrics.empty() : null,
                cacheFeatures != null && cacheFeatures.isSetupCacheEnabled() ? CacheStoreEntryMetrics.empty() : null,
                null,
                null,
                0,
                errorMessage
            );
        }

        // Aggregated metrics for artifact cache and setup cache entries

        public long artifactsCount() {
            // Sums over both categories, with an absent part read as 0.
            return artifactCacheOptional().map(CacheStoreEntryMetrics::artifactsCount).orElse(0L) +
                setupCacheOptional().map(CacheStoreEntryMetrics::artifactsCount).orElse(0L);
        }

        public long storedArtifactsCount() {
            return artifactCacheOptional().map(CacheStoreEntryMetrics::storedArtifactsCount).orElse(0L) +
                setupCacheOptional().map(CacheStoreEntryMetrics::storedArtifactsCount).orElse(0L);
        }

        public long storedArtifactSizeInBytes() {
            return artifactCacheOptional().map(CacheStoreEntryMetrics::storedArtifactsSizeInBytes).orElse(0L) +
                setupCacheOptional().map(CacheStoreEntryMetrics::storedArtifactsSizeInBytes).orElse(0L);
        }

        public long existingArtifactsCount() {
            return artifactCacheOptional().map(CacheStoreEntryMetrics::existingArtifactsCount).orElse(0L) +
                setupCacheOptional().map(CacheStoreEntryMetrics::existingArtifactsCount).orElse(0L);
        }

        public long existingArtifactsBytes() {
            return artifactCacheOptional().map(CacheStoreEntryMetrics::existingArtifactsSizeInBytes).orElse(0L) +
                setupCacheOptional().map(CacheStoreEntryMetrics::existingArtifactsSizeInBytes).orElse(0L);
        }

        public long failedArtifactsCount() {
            return artifactCacheOptional().map(CacheStoreEntryMetrics::failedArtifactsCount).orElse(0L) +
                setupCacheOptional().map(CacheStoreEntryMetrics::failedArtifactsCount).orElse(0L);
        }

        /**
         * Each part's failed count already includes its blocked count, so failedArtifactsCount()
         * is never below this sum for records built by the factories.
         */
        public long blockedArtifactsCount() {
            return artifactCacheOptional().map(CacheStoreEntryMetrics::blockedArtifactsCount).orElse(0L) +
                setupCacheOptional().map(CacheStoreEntryMetrics::blockedArtifactsCount).orElse(0L);
        }

        // Optionals for artifact cache and setup cache entries

        private Optional<CacheStoreEntryMetrics> artifactCacheOptional() {
            // Wraps the nullable component so each aggregate can use map and orElse.
            return Optional.ofNullable(artifactCacheMetrics);
        }

        private Optional<CacheStoreEntryMetrics> setupCacheOptional() {
            return Optional.ofNullable(setupCacheMetrics);
        }

        // Events committing

        void maybeCommitMetricsEvents() {
            // Categories without an entry emit nothing; the labels match those used on the restore
            // side.
            artifactCacheOptional().ifPresent(metrics -> metrics.maybeCommitEvent("artifact-cache"));
            setupCacheOptional().ifPresent(metrics -> metrics.maybeCommitEvent("setup-cache"));
        }
    }
}
