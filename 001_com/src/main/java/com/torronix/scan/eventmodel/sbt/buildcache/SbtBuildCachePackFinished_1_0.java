/*
 * Immutable event that closes a pack operation with the archive's size and entry count, or with a
 * failure key instead. It is a standalone event, not a subclass of the load or store finish bases,
 * and it compares, hashes and prints all four fields.
 */
package com.torronix.scan.eventmodel.sbt.buildcache;

import com.torronix.scan.eventmodel.EventModel;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.util.Objects;

/**
 * Sizes are set on success, failure (a key into SbtExceptionData_1_0.exceptions) otherwise.
 */
@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "1.0"
)
public class SbtBuildCachePackFinished_1_0 implements EventModel {
    public final long id;
    /**
     * Boxed so that the failure case can leave both sizes null.
     */
    public final Long archiveSize;
    public final Long archiveEntryCount;
    public final Long failure;

    /**
     * No check ties the fields together, so a call with both sizes and a failure, or with neither,
     * is accepted as is.
     */
    public SbtBuildCachePackFinished_1_0(long id, Long archiveSize, Long archiveEntryCount, Long failure) {
        this.id = id;
        this.archiveSize = archiveSize;
        this.archiveEntryCount = archiveEntryCount;
        this.failure = failure;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtBuildCachePackFinished_1_0 that = (SbtBuildCachePackFinished_1_0) o;
        return id == that.id &&
                Objects.equals(archiveSize, that.archiveSize) &&
                Objects.equals(archiveEntryCount, that.archiveEntryCount) &&
                Objects.equals(failure, that.failure);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, archiveSize, archiveEntryCount, failure);
    }

    @Override
    public String toString() {
        // Unlike the cache-key events, every field here prints bare, and nulls show as null.
        return "SbtBuildCachePackFinished_1_0{" +
                "id=" + id +
                ", archiveSize=" + archiveSize +
                ", archiveEntryCount=" + archiveEntryCount +
                ", failure=" + failure +
                '}';
    }
}
