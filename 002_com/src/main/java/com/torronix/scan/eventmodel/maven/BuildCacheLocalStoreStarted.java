/*
 * Event that marks the start of a local cache store. It holds goal execution and store ids, the
 * cache key bytes and a primitive archive size. The array is handled by content in equals,
 * hashCode and toString, so two events with equal bytes in different arrays compare equal.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.Event;

import java.util.Arrays;
import java.util.Objects;

import static com.torronix.enterprise.util.ValueCopies.copyOf;

public class BuildCacheLocalStoreStarted implements Event {

    public final long goalExecutionId;
    public final long id;
    public final byte[] cacheKey;
    public final long archiveSize;

    @JsonCreator
    public BuildCacheLocalStoreStarted(long goalExecutionId, long id, byte[] cacheKey, long archiveSize) {
        this.goalExecutionId = goalExecutionId;
        this.id = id;
        this.cacheKey = copyOf(cacheKey);
        this.archiveSize = archiveSize;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        BuildCacheLocalStoreStarted that = (BuildCacheLocalStoreStarted) obj;
        // Primitives are compared with == before the array; Arrays.equals treats two null keys as
        // equal.
        return goalExecutionId == that.goalExecutionId &&
            id == that.id &&
            archiveSize == that.archiveSize &&
            Arrays.equals(cacheKey, that.cacheKey);
    }

    @Override
    public int hashCode() {
        // Worked example: with all three longs 0, Objects.hash gives 29791. A key {1} adds 32, so
        // the result is 31*29791+32 = 923553. A null key adds 0.
        int result = Objects.hash(goalExecutionId, id, archiveSize);
        result = 31 * result + Arrays.hashCode(cacheKey);
        return result;
    }

    @Override
    public String toString() {
        return "MvnBuildCacheLocalStoreStarted_1_0{" +
            "goalExecutionId=" + goalExecutionId +
            ", id=" + id +
            ", cacheKey=" + Arrays.toString(cacheKey) +
            ", archiveSize=" + archiveSize +
            '}';
    }
}
