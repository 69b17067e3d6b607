/*
 * Decorates a BuildCacheController so each load and store runs inside a build operation through
 * the runner. Each operation is described by a display name and by details holding the cache key.
 * isEnabled and close pass straight to the delegate.
 */
package com.torronix.develocity.agent.sbt.internal.cache

import org.gradle.caching.BuildCacheKey
import org.gradle.caching.internal.CacheableEntity
import org.gradle.caching.internal.controller.BuildCacheController
import org.gradle.caching.internal.controller.service.BuildCacheLoadResult
import org.gradle.internal.operations._
import org.gradle.internal.snapshot.FileSystemSnapshot

import _root_.java.time.Duration
import _root_.java.util.Optional
import _root_.java.util.{Map => JMap}

// Runs the loads and stores of the delegate as build operations
class OperationWrappingCacheController(
  operationRunner: BuildOperationRunner,
  delegate: BuildCacheController
) extends BuildCacheController {

  override def isEnabled: Boolean = delegate.isEnabled

  override def load(key: BuildCacheKey, entity: CacheableEntity): Optional[BuildCacheLoadResult] =
    // Uses call rather than run because the operation must hand back the delegate's load result,
    // which is returned unchanged.
    operationRunner.call {
      new CallableBuildOperation[Optional[BuildCacheLoadResult]] {
        override def call(context: BuildOperationContext): Optional[BuildCacheLoadResult] = {
          delegate.load(key, entity)
        }
        // The details carry only the key; the entity is not recorded.
        override def description: BuildOperationDescriptor.Builder =
          BuildOperationDescriptor
            .displayName("Loading result from build cache")
            .details(new LoadOperationDetails(key))
      }
    }

  override def store(key: BuildCacheKey, entity: CacheableEntity, snapshots: JMap[String, FileSystemSnapshot], duration: Duration): Unit =
    // Store produces no value, so a RunnableBuildOperation is enough; the snapshots and duration
    // go to the delegate untouched.
    operationRunner.run(new RunnableBuildOperation {
      override def run(context: BuildOperationContext): Unit =
        delegate.store(key, entity, snapshots, duration)

      override def description: BuildOperationDescriptor.Builder =
        BuildOperationDescriptor
          .displayName("Storing result to build cache")
          .details(new StoreOperationDetails(key))
    })

  override def close(): Unit = delegate.close()
}
