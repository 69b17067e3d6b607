package com.torronix.develocity.agent.sbt.api.experimental

import com.torronix.develocity.agent.sbt.api.experimental.hash.{HashableInputTask, HashableTask}
import com.torronix.develocity.agent.sbt.internal.cache.BuildCache2
import org.gradle.caching.BuildCacheKey
import sbt.{InputKey, TaskKey}

/**
 * Every key here is taken from BuildCache2 instead of being defined locally.
 */
package object buildcache {

  /**
   * Cache key components for develocityTaskCacheKey.
   * Use it to append custom components to the develocityTaskCacheKey task.
   *
   * @see [[develocityTaskCacheKey]]
   */
  val develocityTaskCacheKeyComponents: TaskKey[Seq[HashableTask[_]]] =
    BuildCache2.cacheKeyComponentsKey

  /**
   * Cache key components for develocityInputTaskCacheKey.
   * Use it to append custom components to the develocityInputTaskCacheKey task.
   *
   * @see [[develocityInputTaskCacheKey]]
   */
  val develocityInputTaskCacheKeyComponents: TaskKey[Seq[HashableInputTask[_]]] =
    BuildCache2.inputCacheKeyComponentsKey

  /**
   * The cache key of this task. Custom components can be added by
   * appending values to [[develocityTaskCacheKeyComponents]].
   */
  val develocityTaskCacheKey: TaskKey[BuildCacheKey] =
    BuildCache2.cacheKey

  /**
   * Input-task counterpart of develocityTaskCacheKey; custom components go into
   * develocityInputTaskCacheKeyComponents, and a String comes with the key.
   */
  val develocityInputTaskCacheKey: InputKey[(BuildCacheKey, String)] =
    BuildCache2.inputCacheKey
}
