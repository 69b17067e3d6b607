package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.Event;

import java.util.Objects;

/**
 * Event that reports the end of packing a cache archive under a primitive id. Size, entry count
 * and failure id are nullable, and equals and hashCode treat a null as matching only another null.
 */
public class BuildCachePackFinished implements Event {

    public final long id;
    /**
     * Boxed, so the size can be absent; it is compared with Objects.equals, not ==.
     */
    public final Long archiveSize;
    public final Long archiveEntryCount;
    public final Long failureId;

    @JsonCreator
    public BuildCachePackFinished(long id, Long archiveSize, Long archiveEntryCount, Long failureId) {
        this.id = id;
        this.archiveSize = archiveSize;
        this.archiveEntryCount = archiveEntryCount;
        this.failureId = failureId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        BuildCachePackFinished that = (BuildCachePackFinished) obj;
        // The id is compared as a primitive, and each Long through Objects.equals so that null and
        // unboxing never throw.
        return id == that.id &&
            Objects.equals(archiveSize, that.archiveSize) &&
            Objects.equals(archiveEntryCount, that.archiveEntryCount) &&
            Objects.equals(failureId, that.failureId);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes id, and any null Long contributes 0.
        return Objects.hash(id, archiveSize, archiveEntryCount, failureId);
    }

    @Override
    public String toString() {
        return "MvnBuildCachePackFinished_1_0{" +
            "id=" + id +
            ", archiveSize=" + archiveSize +
            ", archiveEntryCount=" + archiveEntryCount +
            ", failureId=" + failureId +
            '}';
    }
}
