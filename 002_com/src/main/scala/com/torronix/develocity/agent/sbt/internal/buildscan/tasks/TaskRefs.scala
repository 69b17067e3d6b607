package com.torronix.develocity.agent.sbt.internal.buildscan.tasks

import com.torronix.scan.plugin.internal.ids.{IdRegistries, IdRegistry}

/**
 * Something named inside a task run or inside another such thing, e.g. a test suite of a test task
 * (the task's id) or a test case of a suite (the suite's id).
 */
final case class TaskRef(parentId: Long, name: String)

object TaskRefs {
  /** Refs with the same parent and name share an id. */
  def registry(): IdRegistry[TaskRef] = IdRegistries.create[TaskRef]((ref, spec) => {
    spec.putLong(ref.parentId)
    spec.putString(ref.name)
  })
}
