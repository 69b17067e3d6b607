/*
 * Adds an archive size to the shared start fields. equals, hashCode and toString extend the
 * superclass versions rather than replace them, so the cache key and ids still count.
 */
package com.torronix.scan.eventmodel.sbt.buildcache;

import java.util.Objects;

/**
 * The start of an operation on an archive whose size is known beforehand (stores and unpacking).
 */
public abstract class SbtBuildCacheArchiveOperationStarted extends SbtBuildCacheOperationStarted {
    public final long archiveSize;

    protected SbtBuildCacheArchiveOperationStarted(long taskId, long id, byte[] cacheKey, long archiveSize) {
        super(taskId, id, cacheKey);
        this.archiveSize = archiveSize;
    }

    @Override
    public boolean equals(Object o) {
        // The cast cannot fail: super.equals has already returned false for null or a different
        // runtime class, and the && stops before the cast.
        return super.equals(o) && archiveSize == ((SbtBuildCacheArchiveOperationStarted) o).archiveSize;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), archiveSize);
    }

    @Override
    protected String moreFields() {
        return ", archiveSize=" + archiveSize;
    }
}
