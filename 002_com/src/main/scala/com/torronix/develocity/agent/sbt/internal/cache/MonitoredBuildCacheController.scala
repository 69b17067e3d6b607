/*
 * Wraps another build cache controller so that non-fatal exceptions from loads and stores never
 * reach the caller. Each such failure goes to the FailureHandler, tagged Load or Store, and a
 * failed load counts as a cache miss. Each cache hit publishes the loaded entry's origin metadata
 * on the plugin context's message bus as a BuildCacheHitMetadata. isEnabled and close go straight
 * to the delegate.
 */
package com.torronix.develocity.agent.sbt.internal.cache

import java.io.IOException
import java.time.Duration
import java.util.Optional

import scala.util.control.NonFatal

import com.torronix.develocity.agent.sbt.internal.SbtPluginContext
import com.torronix.develocity.agent.sbt.internal.listeners.BuildCacheHitMetadata
import org.gradle.caching.BuildCacheKey
import org.gradle.caching.internal.CacheableEntity
import org.gradle.caching.internal.controller.BuildCacheController
import org.gradle.caching.internal.controller.service.{BuildCacheLoadResult => InternalBuildCacheLoadResult}
import org.gradle.caching.internal.origin.OriginMetadata
import org.gradle.internal.snapshot.FileSystemSnapshot

class MonitoredBuildCacheController(context: SbtPluginContext,
                                    delegate: BuildCacheController,
                                    exceptionHandler: FailureHandler) extends BuildCacheController {

  override def isEnabled: Boolean = delegate.isEnabled

  override def load(cacheKey: BuildCacheKey,
                    cacheableEntity: CacheableEntity): Optional[InternalBuildCacheLoadResult] = {
    try {
      val loadResult = delegate.load(cacheKey, cacheableEntity)

      // Publishing runs inside the try, so an exception thrown while publishing is also reported
      // as a Load failure, and the hit that was already loaded comes back empty.
      loadResult.ifPresent((result: InternalBuildCacheLoadResult) => publishHitMetadata(result.getOriginMetadata))

      loadResult
    } catch {
      case NonFatal(e) =>
        exceptionHandler.handleFailure(Load, e)
        // An empty result makes the caller treat the entry as absent and carry on.
        Optional.empty[InternalBuildCacheLoadResult]
    }
  }

  override def store(cacheKey: BuildCacheKey,
                     entity: CacheableEntity,
                     snapshots: java.util.Map[String, FileSystemSnapshot],
                     executionTime: Duration): Unit = {
    try {
      delegate.store(cacheKey, entity, snapshots, executionTime)
    } catch {
      // The failure is reported and swallowed, so the caller continues as if the entry had been
      // stored.
      case NonFatal(e) => exceptionHandler.handleFailure(Store, e)
    }
  }

  @throws(classOf[IOException])
  override def close(): Unit = delegate.close()

  private def publishHitMetadata(metadata: OriginMetadata): Unit = {
    // The cache key is sent as raw bytes and the execution time as whole milliseconds.
    context.getMessageBus.publish(new BuildCacheHitMetadata(
      metadata.getBuildCacheKey.toByteArray,
      metadata.getBuildInvocationId,
      metadata.getExecutionTime.toMillis
    ))
  }
}
