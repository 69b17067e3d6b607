/*
 * Pairs the local and remote build cache settings so they can be logged and reported together.
 */
package com.torronix.develocity.agent.sbt.internal.cache.configuration

import com.torronix.develocity.agent.sbt.internal.buildcache.cache2.{LocalBuildCacheConfiguration, RemoteBuildCacheConfiguration}

case class BuildCacheConfiguration(
  local: LocalBuildCacheConfiguration,
  remote: RemoteBuildCacheConfiguration
)
