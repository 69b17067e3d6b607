// Stand-in written for this project (no registry serves this library): the local and remote caches a controller uses.
package org.gradle.caching.internal.controller.service;

import org.gradle.caching.BuildCacheService;
import org.gradle.caching.local.internal.LocalBuildCacheService;

public final class BuildCacheServicesConfiguration {
    private final String buildPath;
    private final LocalBuildCacheService local;
    private final boolean localPush;
    private final BuildCacheService remote;
    private final boolean remotePush;

    /** A null service is not used; push says whether entries are stored to it. */
    public BuildCacheServicesConfiguration(String buildPath, LocalBuildCacheService local, boolean localPush, BuildCacheService remote, boolean remotePush) {
        this.buildPath = buildPath;
        this.local = local;
        this.localPush = localPush;
        this.remote = remote;
        this.remotePush = remotePush;
    }

    public String getBuildPath() {
        return buildPath;
    }

    public LocalBuildCacheService getLocal() {
        return local;
    }

    public boolean isLocalPush() {
        return localPush;
    }

    public BuildCacheService getRemote() {
        return remote;
    }

    public boolean isRemotePush() {
        return remotePush;
    }
}
