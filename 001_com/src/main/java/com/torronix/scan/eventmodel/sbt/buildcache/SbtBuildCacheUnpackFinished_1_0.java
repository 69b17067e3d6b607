/*
 * Records the end of unpacking a build cache archive: an operation id, plus either an archive
 * entry count or a failure key. It is a value object whose equals, hashCode and toString cover all
 * three fields.
 */
package com.torronix.scan.eventmodel.sbt.buildcache;

import com.torronix.scan.eventmodel.EventModel;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.util.Objects;

/**
 * archiveEntryCount is set on success, failure (a key into SbtExceptionData_1_0.exceptions) otherwise.
 */
@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "1.0"
)
public class SbtBuildCacheUnpackFinished_1_0 implements EventModel {
    public final long id;
    public final Long archiveEntryCount;
    public final Long failure;

    public SbtBuildCacheUnpackFinished_1_0(long id, Long archiveEntryCount, Long failure) {
        this.id = id;
        this.archiveEntryCount = archiveEntryCount;
        this.failure = failure;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof means an instance of a subclass never equals an
        // instance of this class.
        if (o == null || getClass() != o.getClass()) return false;
        SbtBuildCacheUnpackFinished_1_0 that = (SbtBuildCacheUnpackFinished_1_0) o;
        // id is a primitive compared with ==. The boxed fields use Objects.equals, which treats
        // two nulls as equal, so two failed unpacks with the same id and failure match.
        return id == that.id &&
                Objects.equals(archiveEntryCount, that.archiveEntryCount) &&
                Objects.equals(failure, that.failure);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, archiveEntryCount, failure);
    }

    @Override
    public String toString() {
        return "SbtBuildCacheUnpackFinished_1_0{" +
                "id=" + id +
                ", archiveEntryCount=" + archiveEntryCount +
                ", failure=" + failure +
                '}';
    }
}
