package com.torronix.develocity.agent.sbt.internal.scan

import com.torronix.develocity.agent.sbt.internal.listeners.{LogMessage, WorkerActor}

/**
 * Receives every captured log message with its worker info.
 */
trait LogListener {
  def onLogMessage(info: WorkerActor.Info, event: LogMessage): Unit
}
