/*
 * Message carrying a line of log text and, when known, its task.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import sbt.Task

case class LogMessage(text: String, maybeTask: Option[Task[_]]) extends SbtMessage
