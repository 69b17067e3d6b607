/*
 * Log forwarder used when build logging is not captured; it ignores every message.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.develocity.agent.sbt.internal.listeners.{LogMessage, WorkerActor}

object NoOpLogForwarder extends LogForwarder {
  override def forward(info: WorkerActor.Info, event: LogMessage): Unit = {}
}
