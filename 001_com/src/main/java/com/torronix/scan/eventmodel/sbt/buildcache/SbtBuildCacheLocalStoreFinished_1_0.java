/*
 * Concrete finish event for a local store that passes its id, stored flag and failure key
 * unchanged to the shared store-finished base.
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
public class SbtBuildCacheLocalStoreFinished_1_0 extends SbtBuildCacheStoreFinished {

    public SbtBuildCacheLocalStoreFinished_1_0(long id, Boolean stored, Long failure) {
        super(id, stored, failure);
    }
}
