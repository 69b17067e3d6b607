/*
 * An enum of reason categories, holding a single constant so far.
 */
package com.torronix.scan.eventmodel.sbt.buildcache;

public enum SbtBuildCacheDisabledReasonCategory_1 {
    BUILD_CACHE_DISABLED_BY_USER
}
