package com.torronix.develocity.agent.sbt.internal.logging

import com.torronix.scan.plugin.internal.logging.UserConsole
import sbt.util.Logger

/**
 * Messages for the person running the build, written to an sbt logger.
 */
final class SbtUserConsole(logger: Logger) extends UserConsole {
  override def info(message: String): Unit = logger.info(message)
  override def warn(message: String): Unit = logger.warn(message)
  override def error(message: String): Unit = logger.error(message)
}
