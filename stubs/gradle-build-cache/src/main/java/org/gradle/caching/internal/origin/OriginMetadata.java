// Stand-in written for this project (no registry serves this library): which build stored an entry, and how long the
// work took there.
package org.gradle.caching.internal.origin;

import java.time.Duration;

import org.gradle.internal.hash.HashCode;

public final class OriginMetadata {
    private final String buildInvocationId;
    private final HashCode buildCacheKey;
    private final Duration executionTime;

    public OriginMetadata(String buildInvocationId, HashCode buildCacheKey, Duration executionTime) {
        this.buildInvocationId = buildInvocationId;
        this.buildCacheKey = buildCacheKey;
        this.executionTime = executionTime;
    }

    public String getBuildInvocationId() {
        return buildInvocationId;
    }

    public HashCode getBuildCacheKey() {
        return buildCacheKey;
    }

    public Duration getExecutionTime() {
        return executionTime;
    }
}
