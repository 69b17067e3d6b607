package com.torronix.scan.eventmodel.sbt.buildcache;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;

import java.util.Arrays;
import java.util.Objects;

/**
 * The fields shared by the start events of the build cache operations. Instances of two
 * subclasses never compare equal, whatever their fields.
 */
public abstract class SbtBuildCacheOperationStarted implements EventModel {
    public final long taskId;
    /**
     * The operation's id, repeated by its finish event.
     */
    public final long id;
    public final byte[] cacheKey;

    protected SbtBuildCacheOperationStarted(long taskId, long id, byte[] cacheKey) {
        this.taskId = taskId;
        this.id = id;
        this.cacheKey = Validation.notNull(cacheKey);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtBuildCacheOperationStarted that = (SbtBuildCacheOperationStarted) o;
        return taskId == that.taskId &&
                id == that.id &&
                Arrays.equals(cacheKey, that.cacheKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(taskId, id, Arrays.hashCode(cacheKey));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "taskId=" + taskId +
                ", id=" + id +
                ", cacheKey=" + Arrays.toString(cacheKey) +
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
