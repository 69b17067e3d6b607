/*
 * Marks the start of a remote build cache store. It adds no fields and passes the task id,
 * operation id, cache key and archive size to its superclass.
 */
package com.torronix.scan.eventmodel.sbt.buildcache;

import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "1.0"
)
public class SbtBuildCacheRemoteStoreStarted_1_0 extends SbtBuildCacheArchiveOperationStarted {

    public SbtBuildCacheRemoteStoreStarted_1_0(long taskId, long id, byte[] cacheKey, long archiveSize) {
        super(taskId, id, cacheKey, archiveSize);
    }
}
