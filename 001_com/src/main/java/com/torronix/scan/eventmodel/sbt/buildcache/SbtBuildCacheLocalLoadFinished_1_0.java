/*
 * Concrete local-load finish event that adds no fields. Equality, hashing and toString come from
 * the shared load-finished base, whose getClass check keeps it unequal to other subclasses.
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
public class SbtBuildCacheLocalLoadFinished_1_0 extends SbtBuildCacheLoadFinished {

    public SbtBuildCacheLocalLoadFinished_1_0(long id, Boolean hit, Long archiveSize, Long failure) {
        super(id, hit, archiveSize, failure);
    }
}
