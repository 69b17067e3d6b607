/*
 * Builds an sbt task that derives a build cache key from a list of hashable tasks. The task reads
 * the current scope, logger and hash function, runs every component task, then feeds their values
 * in order into one hasher and wraps the result as a Gradle hash code. When cache logging runs,
 * each component is also hashed on its own, so the log shows one hash per component beside the
 * final key.
 */
package com.torronix.develocity.agent.sbt.internal.cache

import com.torronix.develocity.agent.sbt.api.experimental.hash.{HashableTask, HashableValue}
import com.torronix.develocity.agent.sbt.internal.ScopeNames
import com.google.common.hash.{HashCode, HashFunction}
import com.torronix.develocity.agent.sbt.internal.cache.LogSupport.LogHelper
import com.torronix.develocity.agent.sbt.internal.cache.SbtCacheKeys.SbtBuildCacheKey
import org.gradle.internal.hash.{HashCode => GradleHashCode}
import sbt.Def
import sbt.Def.Initialize
import sbt.Keys.{streams, resolvedScoped}
import sbt.{joinTasks, singleInputTask}

import scala.collection.Seq

object CacheKeyTasks {

  def cacheKeyTask(tasks: Seq[HashableTask[_]]): Initialize[_] = Def.taskDyn {
    val current = resolvedScoped.value
    val logger = streams.value.log
    val hashFunction = BuildCache2.hashFunctionKey.value
    // The joined results come back in the same order as tasks, which hashComponents relies on when
    // zipping values with their tasks.
    Def.valueStrict(singleInputTask(joinTasks(tasks.map(_.toHashableValueTask)).join)
      .map {
        results =>
          val formattedCurrent = ScopeNames.keyName(current)

          logger.withCacheLogger(hashComponents(formattedCurrent, results, tasks, hashFunction))

          val hasher = HashAccumulatorFactory.newAccumulator(hashFunction.newHasher)
          // All values go into one hasher in sequence, so the same values in a different order
          // give a different key.
          results.foreach(hashValue(hasher))

          val sbtKey = hasher.hash

          logger.withCacheLogger(logComputedKey(formattedCurrent, sbtKey))
          new SbtBuildCacheKey(GradleHashCode.fromBytes(sbtKey.asBytes))
      })
  }

  private def hashComponents(formattedCurrent: String, results: Seq[_], tasks: Seq[HashableTask[_]], hashFunction: HashFunction)(cacheLogger: BuildLogger): Unit = {
    cacheLogger.log(s"Computing cache key '$formattedCurrent' (${results.length} components):")
    results.zip(tasks).foreach(hashTaskValue(hashFunction, cacheLogger))
  }

  private def logComputedKey(formattedCurrent: String, key: HashCode)(cacheLogger: BuildLogger): Unit = {
    cacheLogger.log(s"Computed cache key '$formattedCurrent': '$key'")
  }

  private def hashTaskValue(hashFunction: HashFunction, cacheLogger: BuildLogger)(entry: (_, HashableTask[_])) = {
    entry match {
      case (value, task) =>
        // A fresh hasher per component: these logged hashes are for diagnosis and are not combined
        // into the key.
        val hasher = HashAccumulatorFactory.newAccumulator(hashFunction.newHasher)
        value.asInstanceOf[HashableValue[Any]].hash(hasher)
        cacheLogger.log(s"Hashing '$task' produced '${hasher.hash().toString}'")
    }
  }

  private def hashValue(hasher: HashAccumulator)(value: Any): Unit = {
    // The cast assumes every result is a HashableValue; any other value fails here with a
    // ClassCastException.
    value.asInstanceOf[HashableValue[Any]].hash(hasher)
  }
}
