/*
 * SbtMessage carrying a single sbt Task of any result type.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import sbt.Task

case class TaskWorkStarting(task: Task[_]) extends SbtMessage
