/*
 * Event describing a cache hit's origin: the entry's key bytes, the producing invocation's id and
 * that producer's execution time in milliseconds. The key and the invocation id are required, and
 * the time is stored unchecked.
 */
package com.torronix.scan.eventmodel.sbt.buildcache;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.util.Arrays;
import java.util.Objects;

@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "1.0"
)
public class SbtBuildCacheHitMetadata_1_0 implements EventModel {
    /**
     * The array is stored without copying, so a caller that changes it afterwards also changes
     * this event's equality and hash.
     */
    public final byte[] cacheKey;
    public final String originBuildInvocationId;
    public final long originExecutionTimeMs;

    public SbtBuildCacheHitMetadata_1_0(byte[] cacheKey, String originBuildInvocationId, long originExecutionTimeMs) {
        this.cacheKey = Validation.notNull(cacheKey);
        this.originBuildInvocationId = Validation.notNull(originBuildInvocationId);
        this.originExecutionTimeMs = originExecutionTimeMs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtBuildCacheHitMetadata_1_0 that = (SbtBuildCacheHitMetadata_1_0) o;
        // Arrays.equals compares the key contents, since equals on a byte[] would compare
        // references only.
        return Arrays.equals(cacheKey, that.cacheKey) &&
                Objects.equals(originBuildInvocationId, that.originBuildInvocationId) &&
                originExecutionTimeMs == that.originExecutionTimeMs;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode keeps hashing consistent with the content-based equals above.
        return Objects.hash(Arrays.hashCode(cacheKey), originBuildInvocationId, originExecutionTimeMs);
    }

    @Override
    public String toString() {
        // Arrays.toString prints the key as signed decimal bytes, for example [1, -2].
        return "SbtBuildCacheHitMetadata_1_0{" +
                "cacheKey=" + Arrays.toString(cacheKey) +
                ", originBuildInvocationId='" + originBuildInvocationId + '\'' +
                ", originExecutionTimeMs=" + originExecutionTimeMs +
                '}';
    }
}
