/*
 * Contract for passing one captured log message, together with its worker info, onward.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.develocity.agent.sbt.internal.listeners.{LogMessage, WorkerActor}

trait LogForwarder {
  def forward(info: WorkerActor.Info, event: LogMessage): Unit
}
