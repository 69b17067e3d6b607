package com.torronix.develocity.agent.sbt.api.experimental.hash

import com.torronix.develocity.agent.sbt.internal.ScopeNames
import sbt.{ Keys, Task, toTaskInfo, upcastTask }

/**
 * A [[Task]] with an associated [[Hashable]].
 *
 * @param task     the task to run
 * @param hashable the hashable instance for that task
 * @tparam T the type of the hashable instance
 */
class HashableTask[T](val task: Task[T], val hashable: Hashable[T]) {

  /**
   * Upcast so value tasks of any type can be handled together. The value task gets the same name
   * as task.
   */
  def toHashableValueTask: Task[HashableValue[_]] = upcastTask(HashableValue(task)(hashable))

  override def toString: String = task.toString

}

object HashableTask {

  /**
   * Pairs `t` with the implicit [[Hashable]]. The task is named after its own name or, failing that,
   * after the key that defines it.
   */
  def apply[T: Hashable](t: Task[T]): HashableTask[T] = {
    val name = t.info.name orElse {
      t.info.attributes.get(Keys.taskDefinitionKey).map(ScopeNames.keyName)
    }
    // A task with neither its own name nor a defining key is kept as is, unnamed.
    new HashableTask[T](name.map(t.named).getOrElse(t), implicitly[Hashable[T]])
  }

  implicit def plainTaskToHashableTask[T: Hashable](t: Task[T]): HashableTask[T] = HashableTask(t)
}
