package com.torronix.scan.eventmodel.sbt.buildcache;

import com.torronix.scan.eventmodel.EventModel;

import java.util.Objects;

/**
 * The end of a local or remote load: hit and archiveSize on success (the size only on a hit),
 * failure (a key into SbtExceptionData_1_0.exceptions) otherwise.
 */
public abstract class SbtBuildCacheLoadFinished implements EventModel {
    public final long id;
    public final Boolean hit;
    public final Long archiveSize;
    public final Long failure;

    protected SbtBuildCacheLoadFinished(long id, Boolean hit, Long archiveSize, Long failure) {
        this.id = id;
        this.hit = hit;
        this.archiveSize = archiveSize;
        this.failure = failure;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtBuildCacheLoadFinished that = (SbtBuildCacheLoadFinished) o;
        return id == that.id &&
                Objects.equals(hit, that.hit) &&
                Objects.equals(archiveSize, that.archiveSize) &&
                Objects.equals(failure, that.failure);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, hit, archiveSize, failure);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "id=" + id +
                ", hit=" + hit +
                ", archiveSize=" + archiveSize +
                ", failure=" + failure +
                moreFields() +
                '}';
    }

    /**
     * The fields a subclass adds, each led by ", ", for toString.
     */
    protected String moreFields() {
        return "";
    }
}
