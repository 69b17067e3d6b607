package com.torronix.develocity.agent.sbt.internal.logging

import com.torronix.scan.plugin.internal.logging.InternalLogger
import sbt.util.Logger

/**
 * The agent's own diagnostics, written to an sbt logger. A failure's stack trace follows its
 * message in the same error entry.
 */
final class SbtInternalLogger(logger: Logger) extends InternalLogger {
  override def debug(message: String): Unit = logger.debug(message)
  override def info(message: String): Unit = logger.info(message)
  override def warn(message: String): Unit = logger.warn(message)
  override def error(message: String, failure: Throwable): Unit = logger.error(message + ": " + StackTraces.stackTraceOf(failure))
}
