/*
 * SbtMessage holding a finished Task and, optionally, one following Task, else None.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import sbt.Task

case class TaskWorkFinished(task: Task[_], maybeNextTask: Option[Task[_]]) extends SbtMessage
