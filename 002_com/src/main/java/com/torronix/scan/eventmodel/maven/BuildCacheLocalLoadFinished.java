/*
 * Event that reports the end of a local cache load, identified by a primitive id. Hit, archive
 * size and failure id are nullable wrappers, and equals and hashCode respect those nulls.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.Event;

import java.util.Objects;

public class BuildCacheLocalLoadFinished implements Event {

    public final long id;
    /**
     * Three states: true, false or null. Only null matches null in equals.
     */
    public final Boolean hit;
    public final Long archiveSize;
    public final Long failureId;

    @JsonCreator
    public BuildCacheLocalLoadFinished(long id, Boolean hit, Long archiveSize, Long failureId) {
        this.id = id;
        this.hit = hit;
        this.archiveSize = archiveSize;
        this.failureId = failureId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        BuildCacheLocalLoadFinished that = (BuildCacheLocalLoadFinished) obj;
        // The primitive id is compared with ==; the three wrappers go through Objects.equals.
        return id == that.id &&
            Objects.equals(hit, that.hit) &&
            Objects.equals(archiveSize, that.archiveSize) &&
            Objects.equals(failureId, that.failureId);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes id. A null hit contributes 0 while false contributes 1237 through
        // Boolean.hashCode, so those two states usually hash differently.
        return Objects.hash(id, hit, archiveSize, failureId);
    }

    @Override
    public String toString() {
        return "MvnBuildCacheLocalLoadFinished_1_0{" +
            "id=" + id +
            ", hit=" + hit +
            ", archiveSize=" + archiveSize +
            ", failureId=" + failureId +
            '}';
    }
}
