// Stand-in written for this project (no registry serves this library): progress reported when a remote cache failure has turned the
// remote cache off for the rest of the build.
package org.gradle.caching.internal.operations;

public final class BuildCacheRemoteDisabledDueToFailureProgressDetails extends KeyDetails {
    private final Throwable failure;

    public BuildCacheRemoteDisabledDueToFailureProgressDetails(String cacheKey, Throwable failure) {
        super(cacheKey);
        this.failure = failure;
    }

    public Throwable getFailure() {
        return failure;
    }
}
