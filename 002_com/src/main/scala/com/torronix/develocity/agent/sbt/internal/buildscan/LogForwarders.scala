package com.torronix.develocity.agent.sbt.internal.scan

import com.torronix.develocity.agent.sbt.api.configuration.Capture
import com.torronix.develocity.agent.sbt.internal.SbtContext
import com.torronix.scan.plugin.internal.buildscan.EventSink

object ConsoleLogSettings {

  /**
   * AnsiLogListener matches thread names against this to detect progress-bar output.
   */
  val progressBarThreadName = "coursier-progress-bar"
  /**
   * \R matches any line break, \r\n counting as one.
   */
  val lineSeparatorPattern = "\\R".r

  def createLogListener(ctx: SbtContext,
                        eventSink: EventSink,
                        uniqueProjectRefs: ProjectRefs): LogListener =
    createLogListenerFor(ctx.getConfiguration.buildScan.capture, eventSink, uniqueProjectRefs)

  def createLogListenerFor(capture: Capture,
                           eventSink: EventSink,
                           uniqueProjectRefs: ProjectRefs): LogListener = {
    if (capture.buildLogging) {
      new AnsiLogListener(eventSink, uniqueProjectRefs)
    } else NoOpLogListener
  }
}
