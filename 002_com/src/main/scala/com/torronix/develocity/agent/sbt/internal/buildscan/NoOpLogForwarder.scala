package com.torronix.develocity.agent.sbt.internal.scan

import com.torronix.develocity.agent.sbt.internal.listeners.{LogMessage, WorkerActor}

/**
 * Used when build logging capture is off; drops every message.
 */
object NoOpLogListener extends LogListener {
  override def onLogMessage(info: WorkerActor.Info, event: LogMessage): Unit = {}
}
