/*
 * Chooses the log forwarder: the ANSI-styled forwarder when build logging capture is turned on,
 * otherwise a forwarder that drops each message. It also holds the progress-bar thread name used
 * to tell progress-bar output apart.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.develocity.agent.sbt.internal.AgentContext
import com.torronix.scan.plugin.internal.events.BuildEventSink

object LogForwarders {

  /**
   * AnsiLogForwarder matches thread names against this to detect progress-bar output.
   */
  val progressBarThreadName = "coursier-progress-bar"

  def create(ctx: AgentContext,
             eventSink: BuildEventSink,
             taskGraph: TaskGraph): LogForwarder = {
    if (ctx.configuration.buildScan.capture.buildLogging) {
      new AnsiLogForwarder(eventSink, taskGraph)
    } else NoOpLogForwarder
  }
}
