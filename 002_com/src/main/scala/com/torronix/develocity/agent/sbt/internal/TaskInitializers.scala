/*
 * Builds sbt task initializers whose tasks are named after the scoped key that defines them, using
 * keyName. ScopedTaskSetting wraps a key and offers plain, mapped and optional forms. Its
 * companion names tasks that already exist, and InputTaskSetting does the same for input keys with
 * a fixed input string.
 */
package com.torronix.develocity.agent.sbt.internal

import sbt._
import sbt.Def.{ Initialize, ScopedKey }
import sbt.internal.util.TypeFunctions
import sbt.{ task => toTask }

import com.torronix.develocity.agent.sbt.internal.ScopeNames.keyName

object TaskInitializers {

  class ScopedTaskSetting[T](private val keyed: ScopedTaskable[T]) {

    def getKeyed: ScopedTaskable[T] = keyed

    def scopedKey: ScopedKey[_] = ScopedKey(getKeyed.scope, getKeyed.key)

    def initializeNamed: Initialize[Task[T]] = {
      val name = keyName(scopedKey)
      getKeyed.toTask.apply { (x: Task[T]) =>
        x.named(name)
      }
    }

    /** Maps the output of this task setting to `U` and names the result after the key. */
    def mapped[U](fn: T => U): Initialize[Task[U]] = {
      val name = keyName(scopedKey)
      // The mapped task is a different task from the named one, so it is given the key's name
      // again.
      initializeNamed.map(fn).apply { (x: Task[U]) =>
        x.named(name)
      }
    }

    /** Applies `fn` to the result of the setting when it is defined, and yields `None` otherwise. */
    def mappedOptional[U](fn: T => U): Initialize[Task[Option[U]]] = {
      val name = keyName(scopedKey)
      Def
        .optional(getKeyed.toTask) {
          case Some(task) => task.map(fn).map(TypeFunctions.some.fn)
          case None       => toTask(None)
        }
        .apply { x =>
          upcastTask(x.named(name))
        }
    }
  }

  object ScopedTaskSetting {

    def nameOptionalTask(name: String, option: Option[Task[_]]): Task[_] = option match {
      case Some(task) => task.map(TypeFunctions.some.fn).named(name)
      case None => (toTask(None): Task[Option[Nothing]]).named(name)
    }

    def upcastNamed(name: String, task: Task[_]): Task[Any] =
      upcastTask(task.named(name))
  }

  object InputTaskSetting {

    def inputTask[T](key: InputKey[T], in: String): Initialize[_] =
      InputTask.InitializeInput[T](key).toTask(in) apply { (x: Task[T]) =>
        x.named(keyName(Scoped.inputScopedToKey(key)))
      }
  }

}
