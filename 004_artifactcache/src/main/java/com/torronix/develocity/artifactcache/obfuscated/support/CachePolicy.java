package com.torronix.develocity.artifactcache.obfuscated.support;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.model.ManifestV2.CacheMetadata;
import com.torronix.develocity.artifactcache.obfuscated.text.PeriodFormat;

import com.torronix.enterprise.java.storage.StorageSize;

import java.time.Clock;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Evaluates whether a cache should be cleaned based on its metadata and configuration.
 * Policies are composable — a composite policy triggers cleanup if any of its
 * components trigger.
 * <p>
 * Policies that need a wallclock ({@link AgeLimit}) take a {@link Clock}.
 */
public sealed interface CachePolicy
        permits CachePolicy.GenerationLimit, CachePolicy.AgeLimit, CachePolicy.SizeGrowthLimit,
                CachePolicy.SizePercentLimit, CachePolicy.NoLimit, CachePolicy.RefreshAll, CachePolicy.CompositePolicy {

    Optional<String> evaluate(CacheMetadata metadata);

    /**
     * Whether this policy always triggers a full refresh instead of being evaluated
     * against individual element metadata.
     */
    default boolean requiresFullRefresh() {
        return false;
    }

    /**
     * Cleanup when there are more than {@code generations} generations
     */
    record GenerationLimit(int generations) implements CachePolicy {

        @Override
        public Optional<String> evaluate(CacheMetadata metadata) {
            if (metadata.generation() > generations) {
                return Optional.of("Cache has reached generation %d, which exceeds the limit of %d generations.".formatted(
                        metadata.generation(), generations
                ));
            } else {
                return Optional.empty();
            }
        }
    }

    /**
     * Cleanup when the cache was created more than {@link #period} before {@link #clock}'s now.
     */
    record AgeLimit(Period period, Clock clock) implements CachePolicy {

        @Override
        public Optional<String> evaluate(CacheMetadata metadata) {
            var expiryDate = ZonedDateTime.ofInstant(metadata.inceptionDate(), ZoneOffset.UTC).plus(period);
            var now = ZonedDateTime.now(clock);
            if (expiryDate.isBefore(now)) {
                return Optional.of("Cache was created on %s, which is more than %s ago.".formatted(
                        metadata.inceptionDate(), PeriodFormat.format(period)
                ));
            } else {
                return Optional.empty();
            }
        }
    }

    /**
     * Cleanup when the cache has grown by more than {@code limitBytes}.
     * <p>
     * A size of {@code -1} means unknown; when either the inception or the current
     * size is unknown, the policy does not trigger.
     */
    record SizeGrowthLimit(long limitBytes) implements CachePolicy {

        @Override
        public Optional<String> evaluate(CacheMetadata metadata) {
            if (metadata.inceptionSize() == -1L ||
                    metadata.currentSize() == -1L) {
                return Optional.empty();
            }
            var growth = metadata.currentSize() - metadata.inceptionSize();
            if (growth > limitBytes) {
                return Optional.of("Cache size grew by %s, which exceeds the limit of %s.".formatted(
                        StorageSize.ofBytes(growth),
                        StorageSize.ofBytes(limitBytes)
                ));
            }
            return Optional.empty();
        }
    }

    /**
     * Cleanup when the cache has grown by more than {@code limitPercent} of its inception size.
     * <p>
     * Does not trigger when the current size is unknown or the inception size is
     * not positive, because the percentage is then undefined.
     */
    record SizePercentLimit(double limitPercent) implements CachePolicy {

        @Override
        public Optional<String> evaluate(CacheMetadata metadata) {
            if (metadata.inceptionSize() <= 0 ||
                    metadata.currentSize() == -1L) {
                return Optional.empty();
            }
            double percentChange = ((double) (metadata.currentSize() - metadata.inceptionSize()) / metadata.inceptionSize()) * 100.0;
            if (percentChange > limitPercent) {
                return Optional.of("Cache size grew by %.1f%% (%s -> %s), which exceeds the limit of %.1f%%.".formatted(
                        percentChange,
                        StorageSize.ofBytes(metadata.inceptionSize()),
                        StorageSize.ofBytes(metadata.currentSize()),
                        limitPercent
                ));
            }
            return Optional.empty();
        }
    }

    /**
     * Reference to a policy that will never trigger
     */
    record NoLimit() implements CachePolicy {

        static final NoLimit NO_LIMIT = new NoLimit();

        @Override
        public Optional<String> evaluate(CacheMetadata metadata) {
            return Optional.empty();
        }
    }

    /**
     * Reference to a policy that should always trigger
     */
    record RefreshAll() implements CachePolicy {

        @Override
        public Optional<String> evaluate(CacheMetadata metadata) {
            throw new IllegalStateException("Now policy should always trigger a full refresh, so individual element metadata should never be evaluated.");
        }

        @Override
        public boolean requiresFullRefresh() {
            return true;
        }
    }

    /**
     * A policy with multiple limits acts as a combinator of those limits
     *
     * @param policies a list of component policies
     */
    record CompositePolicy(List<CachePolicy> policies) implements CachePolicy {

        @Override
        public Optional<String> evaluate(CacheMetadata metadata) {
            return policies.stream()
                    .map(policy -> policy.evaluate(metadata))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .findFirst();
        }
    }

    /**
     * Build a policy from unvalidated configuration fields.
     * <p>
     * The {@code now} flag is absolute: it short-circuits all limits. Otherwise
     * each non-null limit contributes a single component, and the result is
     * collapsed as follows:
     * <ul>
     * <li>no components → {@link #none()}</li>
     * <li>exactly one component → that component unwrapped</li>
     * <li>two or more components → {@link CompositePolicy}</li>
     * </ul>
     *
     * @param generations       maximum allowed generation, or {@code null}
     * @param period            maximum allowed cache age, or {@code null}
     * @param sizeLimitDelta    maximum allowed size growth in bytes, or {@code null}
     * @param sizeLimitPercent  maximum allowed relative size growth (percent), or {@code null}
     * @param now               whether to always trigger a full refresh
     * @param clock             time source for evaluation
     */
    static CachePolicy create(
            @Nullable Integer generations,
            @Nullable Period period,
            @Nullable StorageSize sizeLimitDelta,
            @Nullable Double sizeLimitPercent,
            boolean now,
            Clock clock
    ) {
        if (now) {
            return new RefreshAll();
        }

        List<CachePolicy> policies = new ArrayList<>();

        if (generations != null) {
            policies.add(new GenerationLimit(generations));
        }
        if (period != null) {
            policies.add(new AgeLimit(period, clock));
        }
        if (sizeLimitDelta != null) {
            policies.add(new SizeGrowthLimit(sizeLimitDelta.getBytes()));
        }
        if (sizeLimitPercent != null) {
            policies.add(new SizePercentLimit(sizeLimitPercent));
        }

        return switch (policies.size()) {
            case 0 -> none();
            case 1 -> policies.getFirst();
            default -> new CompositePolicy(List.copyOf(policies));
        };
    }

    /**
     * Policy for when no conditions cause cleanup to trigger, i.e. {@link NoLimit#NO_LIMIT}
     */
    static CachePolicy none() {
        return NoLimit.NO_LIMIT;
    }
}
