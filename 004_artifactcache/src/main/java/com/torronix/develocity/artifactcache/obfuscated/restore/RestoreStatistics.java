/*
 * Grouping helpers that turn a list of restore operations into per-key maps: trust classification
 * counts, summed durations, and size statistics split by outcome. Each helper makes one stream
 * pass with nested collectors. A key appears in a result map only if at least one operation
 * produced it.
 */
package com.torronix.develocity.artifactcache.obfuscated.restore;

import com.torronix.develocity.artifactcache.obfuscated.content.CacheEntryType;
import com.torronix.develocity.artifactcache.obfuscated.content.TrustClass;
import com.torronix.develocity.artifactcache.obfuscated.support.ContentCache;
import com.torronix.develocity.artifactcache.obfuscated.support.ContentCache.CacheOperationResult;

import java.time.Duration;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

class RestoreStatistics {

    /**
     * Shared default with count 0 and sum 0 for lookups that find no group; adding values to it
     * would change every such default.
     */
    static final LongSummaryStatistics EMPTY_STATISTICS = new LongSummaryStatistics();

    // Per entry type: number of trusted classifications and number of classified operations.
    static <T> Map<CacheEntryType, ContentCache.ClassificationCounts> countByType(
        List<T> operations,
        Predicate<T> succeeded,
        Function<T, CacheEntryType> entryType,
        Function<T, Optional<TrustClass>> appliedClassification
    ) {
        // Example: three succeeded entries of one type classified TRUSTED, another class and
        // TRUSTED give 2 trusted out of 3. Succeeded entries without a classification are dropped
        // before grouping.
        return operations.stream()
            .filter(succeeded.and(operation -> appliedClassification.apply(operation).isPresent()))
            .collect(Collectors.groupingBy(
                entryType,
                Collectors.teeing(
                    Collectors.filtering(
                        operation -> appliedClassification.apply(operation).filter(TrustClass.TRUSTED::equals).isPresent(),
                        Collectors.counting()
                    ),
                    Collectors.counting(),
                    ContentCache.ClassificationCounts::new
                )));
    }

    /**
     * Durations are added per key starting from zero; a key with no operations is absent, not
     * zero.
     */
    static <K, T> Map<K, Duration> sumDurations(List<T> operations, Function<T, K> keyMapper, Function<T, Duration> operationDuration) {
        return operations.stream()
            .collect(Collectors.groupingBy(
                keyMapper,
                Collectors.reducing(Duration.ZERO, operationDuration, Duration::plus)));
    }

    protected <K> Map<K, Map<CacheOperationResult.EntryOutcome, LongSummaryStatistics>> summarizeSizes(
        List<RestoreSession.RestoreEntry> input,
        Function<RestoreSession.RestoreEntry, K> keyMapper,
        Function<RestoreSession.RestoreEntry, CacheOperationResult.EntryOutcome> stateMapper,
        ToLongFunction<RestoreSession.RestoreEntry> sizeMapper
    ) {
        // Example: two RESTORED entries of 100 and 300 bytes plus one NOT_FOUND entry with 0 bytes
        // give RESTORED count 2, sum 400 and NOT_FOUND count 1, sum 0.
        return input.stream()
            .collect(Collectors.groupingBy(
                keyMapper,
                Collectors.groupingBy(stateMapper, Collectors.summarizingLong(sizeMapper))));
    }

}
