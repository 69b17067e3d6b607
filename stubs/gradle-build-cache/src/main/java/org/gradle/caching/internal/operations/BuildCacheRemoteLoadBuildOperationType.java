// Stand-in written for this project (no registry serves this library): loading an entry from the remote cache.
package org.gradle.caching.internal.operations;

public final class BuildCacheRemoteLoadBuildOperationType {
    private BuildCacheRemoteLoadBuildOperationType() {
    }

    public static final class Details extends KeyDetails {
        public Details(String cacheKey) {
            super(cacheKey);
        }
    }

    public static final class Result extends HitResult {
        public Result(boolean hit, long archiveSize) {
            super(hit, archiveSize);
        }
    }
}
