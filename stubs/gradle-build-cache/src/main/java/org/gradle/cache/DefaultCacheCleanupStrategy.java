// Stand-in written for this project (no registry serves this library): a cleanup action with its frequency.
package org.gradle.cache;

import java.time.Duration;
import java.time.Instant;
import java.util.function.Supplier;

public final class DefaultCacheCleanupStrategy implements CacheCleanupStrategy {
    private static final CleanupFrequency DAILY = last -> last == null || Duration.between(last, Instant.now()).compareTo(Duration.ofDays(1)) >= 0;

    private final CleanupAction action;
    private final Supplier<CleanupFrequency> frequency;

    private DefaultCacheCleanupStrategy(CleanupAction action, Supplier<CleanupFrequency> frequency) {
        this.action = action;
        this.frequency = frequency;
    }

    /** Cleans up at most once a day. */
    public static CacheCleanupStrategy from(CleanupAction action) {
        return from(action, () -> DAILY);
    }

    public static CacheCleanupStrategy from(CleanupAction action, Supplier<CleanupFrequency> frequency) {
        return new DefaultCacheCleanupStrategy(action, frequency);
    }

    @Override
    public CleanupAction getCleanupAction() {
        return action;
    }

    @Override
    public CleanupFrequency getCleanupFrequency() {
        return frequency.get();
    }
}
