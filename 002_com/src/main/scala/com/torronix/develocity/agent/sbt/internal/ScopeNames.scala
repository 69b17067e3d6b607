/*
 * Turns sbt scopes and scoped keys into readable labels, which the task helpers use as task names.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.agent.sbt.internal.TaskInitializers.ScopedTaskSetting
import sbt._
import sbt.Def.ScopedKey

object ScopeNames {

  def displayName(scope: Scope): String = {
    // the project axis keeps its default; config, task and extra are shown only when set
    val mask = ScopeMask(
      config = scope.config.toOption.isDefined,
      task = scope.task.toOption.isDefined,
      extra = scope.extra.toOption.isDefined)
    // The blank key label and the trailing separator are cut by dropRight(3) and trim, so keyName
    // can add its own separator. References that are not projects are shown as Global.
    Scope.displayMasked(scope, " ", (ref: Reference) => ref match {
      case ProjectRef(_, project) => project.trim + " /"
      case _ => "Global /"
    }, mask).dropRight(3).trim
  }

  def keyName(key: ScopedKey[_]): String = displayName(key.scope) + " / " + key.key

  implicit def taskSettings[T](keyed: ScopedTaskable[T]): ScopedTaskSetting[T] = new ScopedTaskSetting[T](keyed)

  implicit def inputKey[T](key: InputKey[T]): InputKey[T] = key
}
