// Stand-in written for this project (no registry serves this library): packing outputs into an entry archive.
package org.gradle.caching.internal.operations;

public final class BuildCacheArchivePackBuildOperationType {
    private BuildCacheArchivePackBuildOperationType() {
    }

    public static final class Details extends KeyDetails {
        public Details(String cacheKey) {
            super(cacheKey);
        }
    }

    public static final class Result {
        private final long archiveSize;
        private final long archiveEntryCount;

        public Result(long archiveSize, long archiveEntryCount) {
            this.archiveSize = archiveSize;
            this.archiveEntryCount = archiveEntryCount;
        }

        public long getArchiveSize() {
            return archiveSize;
        }

        public long getArchiveEntryCount() {
            return archiveEntryCount;
        }
    }
}
