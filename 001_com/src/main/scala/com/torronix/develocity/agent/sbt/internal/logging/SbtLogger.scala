package com.torronix.develocity.agent.sbt.internal.logging

import com.torronix.scan.plugin.internal.logging.ErrorSink
import xsbti.Logger

/**
 * A proxy class [[ErrorSink]] which forwards messages to the SBT [[Logger]] provided.
 *
 * @param logger the logger to forward messages to
 */
final class SbtLogger(private val logger: Logger) extends ErrorSink {
  override def info(message: String): Unit = logger.info(() => message)

  /**
   * sbt has no lifecycle level, so these messages go out at info.
   */
  override def lifecycle(message: String): Unit = logger.info(() => message)

  override def warn(message: String): Unit = logger.warn(() => message)

  override def error(message: String): Unit = logger.error(() => message)

  /**
   * The cause is formatted into the message text after ": ".
   */
  override def errorWithCause(message: String, t: Throwable): Unit = logger.error(() => message + ": " + ThrowableFormatter.format(t))
}
