/*
 * Reasons an artifact can be rejected; too large a size is the only one.
 */
package com.torronix.scan.eventmodel.sbt.buildcache;

public enum SbtBuildCacheArtifactRejectedReason_1 {
    ARTIFACT_SIZE_TOO_LARGE
}
