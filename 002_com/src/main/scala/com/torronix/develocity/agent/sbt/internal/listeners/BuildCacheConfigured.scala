package com.torronix.develocity.agent.sbt.internal.listeners

import com.torronix.develocity.agent.sbt.internal.cache.configuration.BuildCacheConfiguration

/**
 * Sent once the build cache configuration of a build is resolved, before any cache operation.
 */
case class BuildCacheConfigured(configuration: BuildCacheConfiguration) extends SbtMessage
