/*
 * Forwards to sbt's Def.isDummy to tell whether a task is a dummy.
 */
package sbt.internal.util

import sbt.Task

object DummyTaskCheck {
  def isDummyTask(task: Task[_]): Boolean = sbt.Def.isDummy(task)
}
