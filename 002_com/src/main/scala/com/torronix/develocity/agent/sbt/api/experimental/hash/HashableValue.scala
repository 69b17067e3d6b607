package com.torronix.develocity.agent.sbt.api.experimental.hash

import com.torronix.develocity.agent.sbt.internal.ScopeNames
import sbt._

/**
 * The value of a task and an associated `Hashable` instance.
 *
 * Instances are created using the [[HashableValue.apply]] method.
 *
 * @param value    the value of a `task` instance
 * @param hashable the `Hashable` instance to use
 * @tparam T the type of the value
 */
class HashableValue[T](value: T, hashable: Hashable[T]) {

  def hash(hasher: Hasher): Unit = hashable.digest(value, hasher)
}

object HashableValue {

  /**
   * The value task takes t's own name, or else its defining key's name, so it reports under the
   * same name as t.
   */
  def apply[T: Hashable](t: Task[T]): Task[HashableValue[T]] = {
    // Runs t as its only input and wraps its result with the implicit Hashable.
    val inner = singleInputTask(t).map(value => new HashableValue[T](value, implicitly[Hashable[T]]))
    t.info.name orElse {
      t.info.attributes.get(Keys.taskDefinitionKey).map(ScopeNames.keyName)
    } match {
      case None        => inner
      case Some(hName) => inner.named(hName)
    }
  }
}
