/*
 * SbtMessage pairing one sbt Task with an Iterable of Tasks; wildcards admit any result type.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import sbt.Task

case class TaskRegistered(task: Task[_], pendingDeps: Iterable[Task[_]]) extends SbtMessage
