// Stand-in written for this project (no registry serves this library): the result of a load from a cache.
package org.gradle.caching.internal.operations;

public abstract class HitResult {
    private final boolean hit;
    private final long archiveSize;

    protected HitResult(boolean hit, long archiveSize) {
        this.hit = hit;
        this.archiveSize = archiveSize;
    }

    public boolean isHit() {
        return hit;
    }

    /** Zero on a miss. */
    public long getArchiveSize() {
        return archiveSize;
    }
}
