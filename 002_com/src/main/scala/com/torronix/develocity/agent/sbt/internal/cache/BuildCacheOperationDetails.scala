package com.torronix.develocity.agent.sbt.internal.cache

import org.gradle.caching.BuildCacheKey

/** Details of the build operation that wraps a build cache load: the key loaded. */
final case class LoadOperationDetails(key: BuildCacheKey)

/** Details of the build operation that wraps a build cache store: the key stored. */
final case class StoreOperationDetails(key: BuildCacheKey)
