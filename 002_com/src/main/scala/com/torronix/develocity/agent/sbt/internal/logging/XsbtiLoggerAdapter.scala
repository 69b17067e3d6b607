/*
 * Adapts an xsbti Logger to FeedbackReporter. Each message is wrapped in a lambda because that
 * logger takes message suppliers. Both lifecycle and info map to info.
 */
package com.torronix.develocity.agent.sbt.internal.logging

import com.torronix.scan.plugin.internal.output.FeedbackReporter
import xsbti.Logger

final class XsbtiLoggerAdapter(private val logger: Logger) extends FeedbackReporter {
  override def lifecycle(message: String): Unit = logger.info(() => message)
  override def info(message: String): Unit = logger.info(() => message)
  override def warn(message: String): Unit = logger.warn(() => message)
  override def error(message: String): Unit = logger.error(() => message)
  /**
   * The message, a colon and the full stack trace are joined into one error entry.
   */
  override def error(message: String, t: Throwable): Unit = logger.error(() => message + ": " + StackTraces.stackTraceOf(t))
  override def debug(message: String): Unit = logger.debug(() => message)
}
