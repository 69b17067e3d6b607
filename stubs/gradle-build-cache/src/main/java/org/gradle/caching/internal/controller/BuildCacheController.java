// Stand-in written for this project (no registry serves this library): loads and stores the outputs of cacheable work.
package org.gradle.caching.internal.controller;

import java.io.Closeable;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;

import org.gradle.caching.BuildCacheKey;
import org.gradle.caching.internal.CacheableEntity;
import org.gradle.caching.internal.controller.service.BuildCacheLoadResult;
import org.gradle.internal.snapshot.FileSystemSnapshot;

public interface BuildCacheController extends Closeable {
    boolean isEnabled();

    /** Empty on a miss; on a hit the entity's outputs now hold the cached files. */
    Optional<BuildCacheLoadResult> load(BuildCacheKey key, CacheableEntity entity);

    /** Stores the entity's outputs, whose snapshots are given by output name. */
    void store(BuildCacheKey key, CacheableEntity entity, Map<String, FileSystemSnapshot> snapshots, Duration executionTime);
}
