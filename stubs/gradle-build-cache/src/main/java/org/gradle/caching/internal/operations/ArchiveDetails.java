// Stand-in written for this project (no registry serves this library): the details of an operation on one cache entry whose archive
// size is known at its start.
package org.gradle.caching.internal.operations;

public abstract class ArchiveDetails extends KeyDetails {
    private final long archiveSize;

    protected ArchiveDetails(String cacheKey, long archiveSize) {
        super(cacheKey);
        this.archiveSize = archiveSize;
    }

    public long getArchiveSize() {
        return archiveSize;
    }
}
