package com.torronix.scan.eventmodel.sbt.buildcache;

import com.torronix.scan.eventmodel.EventModel;

import java.util.Objects;

/**
 * The end of a local or remote store: stored on success, failure (a key into
 * SbtExceptionData_1_0.exceptions) otherwise.
 */
public abstract class SbtBuildCacheStoreFinished implements EventModel {
    public final long id;
    public final Boolean stored;
    public final Long failure;

    protected SbtBuildCacheStoreFinished(long id, Boolean stored, Long failure) {
        this.id = id;
        this.stored = stored;
        this.failure = failure;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtBuildCacheStoreFinished that = (SbtBuildCacheStoreFinished) o;
        return id == that.id &&
                Objects.equals(stored, that.stored) &&
                Objects.equals(failure, that.failure);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, stored, failure);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "id=" + id +
                ", stored=" + stored +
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
