/*
 * Event that marks the start of a local cache load. It ties a load id to a goal execution id and
 * carries the cache key as raw bytes. Equality, hashing and printing all work on the array
 * contents, not on the array reference.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.Event;

import java.util.Arrays;
import java.util.Objects;

import static com.torronix.enterprise.util.ValueCopies.copyOf;

public class BuildCacheLocalLoadStarted implements Event {

    public final long goalExecutionId;
    public final long id;
    public final byte[] cacheKey;

    @JsonCreator
    public BuildCacheLocalLoadStarted(long goalExecutionId, long id, byte[] cacheKey) {
        this.goalExecutionId = goalExecutionId;
        this.id = id;
        // The key is stored as returned by copyOf from ValueCopies.
        this.cacheKey = copyOf(cacheKey);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        BuildCacheLocalLoadStarted that = (BuildCacheLocalLoadStarted) obj;
        // Arrays.equals compares element by element, and two null keys count as equal.
        return goalExecutionId == that.goalExecutionId &&
            id == that.id &&
            Arrays.equals(cacheKey, that.cacheKey);
    }

    @Override
    public int hashCode() {
        // Worked example: goalExecutionId 0 and id 0 give Objects.hash = 31*(31*1+0)+0 = 961. A
        // key {1} has Arrays.hashCode 31+1 = 32, so the result is 31*961+32 = 29823.
        int result = Objects.hash(goalExecutionId, id);
        result = 31 * result + Arrays.hashCode(cacheKey);
        return result;
    }

    @Override
    public String toString() {
        return "MvnBuildCacheLocalLoadStarted_1_0{" +
            "goalExecutionId=" + goalExecutionId +
            ", id=" + id +
            ", cacheKey=" + Arrays.toString(cacheKey) +
            '}';
    }
}
