/*
 * Pairs a value with its Hashable instance so that it can be hashed later without the type class
 * in scope. The companion's apply lifts an sbt task into a task that produces such a pair.
 */
package com.torronix.develocity.agent.sbt.api.hash

import com.torronix.develocity.agent.sbt.internal.SettingTasks.keyNames
import com.torronix.develocity.agent.sbt.internal.dep.com.google.common.hash.Hasher
import sbt.{Keys, Task, singleInputTask, toTaskInfo}

class HashableValue[T](value: T, hashable: Hashable[T])  {
  def hash(hasher: Hasher): Unit = hashable.digest(value, hasher)
}

object HashableValue {
  def apply[T](t: Task[T])(implicit hashable: Hashable[T]): Task[HashableValue[T]] = {
    // The mapped task runs after t and wraps its result with the instance that was resolved when
    // apply was called.
    val task = singleInputTask(t).map(t => new HashableValue(t, hashable))
    // name the task after the source task, falling back to its defining key
    t.info.name.orElse(t.info.attributes.get(Keys.taskDefinitionKey).map(keyNames.nameOf)) match {
      // If there is neither a name nor a defining key, the wrapper task stays unnamed.
      case None =>
        task
      case Some(s) => toTaskInfo(task).named(s)
    }
  }
}
