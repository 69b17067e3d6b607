package com.torronix.develocity.agent.sbt.internal.buildscan.tests

import sbt._

/** The value of a setting or a task as a task named after its key, to be hashed into a cache key. */
class TaskInputs[T] private (name: String, value: Def.Initialize[Task[T]]) {

  def task: Def.Initialize[Task[T]] = mapTask(identity)

  def mapTask[U](f: T => U): Def.Initialize[Task[U]] = value(_.map(f).named(name))
}

object TaskInputs {

  def of[T](key: SettingKey[T]): TaskInputs[T] = new TaskInputs(key.key.label, Def.task(key.value))

  def of[T](key: TaskKey[T]): TaskInputs[T] = new TaskInputs(key.key.label, key)
}
