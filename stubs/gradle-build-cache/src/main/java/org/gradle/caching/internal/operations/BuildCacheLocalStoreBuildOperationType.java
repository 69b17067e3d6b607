// Stand-in written for this project (no registry serves this library): storing an entry to the local cache.
package org.gradle.caching.internal.operations;

public final class BuildCacheLocalStoreBuildOperationType {
    private BuildCacheLocalStoreBuildOperationType() {
    }

    public static final class Details extends ArchiveDetails {
        public Details(String cacheKey, long archiveSize) {
            super(cacheKey, archiveSize);
        }
    }

    public static final class Result extends StoredResult {
        public Result(boolean stored) {
            super(stored);
        }
    }
}
