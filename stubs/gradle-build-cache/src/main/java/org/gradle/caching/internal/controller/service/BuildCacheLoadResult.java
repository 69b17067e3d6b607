// Stand-in written for this project (no registry serves this library): what a cache hit tells of the entry's origin.
package org.gradle.caching.internal.controller.service;

import org.gradle.caching.internal.origin.OriginMetadata;

public final class BuildCacheLoadResult {
    private final OriginMetadata originMetadata;

    public BuildCacheLoadResult(OriginMetadata originMetadata) {
        this.originMetadata = originMetadata;
    }

    public OriginMetadata getOriginMetadata() {
        return originMetadata;
    }
}
