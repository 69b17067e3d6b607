// Stand-in written for this project (no registry serves this library): unpacking an entry archive into the outputs.
package org.gradle.caching.internal.operations;

public final class BuildCacheArchiveUnpackBuildOperationType {
    private BuildCacheArchiveUnpackBuildOperationType() {
    }

    public static final class Details extends ArchiveDetails {
        public Details(String cacheKey, long archiveSize) {
            super(cacheKey, archiveSize);
        }
    }

    public static final class Result {
        private final long archiveEntryCount;

        public Result(long archiveEntryCount) {
            this.archiveEntryCount = archiveEntryCount;
        }

        public long getArchiveEntryCount() {
            return archiveEntryCount;
        }
    }
}
