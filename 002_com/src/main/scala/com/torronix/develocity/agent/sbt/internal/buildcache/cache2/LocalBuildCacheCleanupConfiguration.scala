/*
 * Immutable value grouping a cleanup on/off flag with two durations: a cleanup interval and a
 * retention period.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache.cache2

import java.time.Duration

case class LocalBuildCacheCleanupConfiguration(enabled: Boolean,
                                               cleanupInterval: Duration,
                                               retentionPeriod: Duration)
