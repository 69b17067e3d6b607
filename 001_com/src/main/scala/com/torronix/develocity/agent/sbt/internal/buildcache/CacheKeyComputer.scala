/*
 * Turns the results of a set of sbt tasks into one cache key. It joins the tasks, feeds every
 * HashableValue into a single hasher in task order, and wraps the resulting bytes as an
 * SbtCacheKey. When cache logging is enabled, it also logs a separate hash for each component and
 * the final key.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import com.torronix.develocity.agent.sbt.api.hash.HashableValue
import com.torronix.develocity.agent.sbt.internal.SettingTasks.{formatted => formatI}
import com.torronix.develocity.agent.sbt.internal.dep.com.google.common.hash.{HashCode, HashFunction}
import sbt.Def.{Initialize, ScopedKey, valueStrict}
import sbt.{Task, joinTasks, singleInputTask}
import sbt.std.FullInstance.map
import sbt.util.Logger

object CacheKeyComputer extends Serializable {

  /**
   * The key depends on the order of tasks as well as their values, so swapping two tasks yields a
   * different key even when the results are the same.
   */
  def computeKey(currentTask: ScopedKey[_], tasks: Seq[Task[HashableValue[_]]], hashFunction: HashFunction, logger: Logger): Initialize[Task[SbtCacheKey]] = {
    map(valueStrict(joinTasks(tasks).join.map { results =>
      val currentTaskDescription = formatI(currentTask)

      // Each component gets a fresh hasher, so the logged per-task hashes are for diagnosis only
      // and do not take part in the combined key.
      def hashTask(cacheLogger: BuildLogger)(pair: (HashableValue[_], Task[HashableValue[_]])): Unit = {
        val (value, task) = pair
        val hasher = hashFunction.newHasher
        value.hash(hasher)
        cacheLogger.log(s"Hashing '$task' produced '${hasher.hash.toString}'")
      }

      def logComputing(cacheLogger: BuildLogger): Unit = {
        cacheLogger.log(s"Computing cache key '$currentTaskDescription' (${results.length} components):")
        // zip pairs each result with the task at the same position and stops at the shorter of the
        // two sequences.
        results.zip(tasks).foreach(hashTask(cacheLogger))
      }

      def logComputed(key: HashCode)(cacheLogger: BuildLogger): Unit = {
        cacheLogger.log(s"Computed cache key '$currentTaskDescription': '$key'")
      }

      // This one hasher receives all results in sequence, so the key is the hash of their
      // concatenated contributions.
      val hasher = hashFunction.newHasher
      CacheLogSettings.ifEnabled(logger, logComputing)
      def hashValue(value: HashableValue[_]): Unit = value.hash(hasher)
      results.foreach(hashValue)
      val key = hasher.hash()
      CacheLogSettings.ifEnabled(logger, logComputed(key))
      toCacheKey(key.asBytes())
    }), (cacheKey: SbtCacheKey) => cacheKey)
  }

  private def toCacheKey(bytes: Array[Byte]): SbtCacheKey =
    new SbtCacheKey(org.gradle.internal.hash.HashCode.fromBytes(bytes))
}
