package com.torronix.develocity.agent.sbt.internal.cache

import sbt.util.Logger

class BuildLogger(logger: Logger) {

  /**
   * Level comes from LogSupport; the by-name message is built only if the logger emits it.
   */
  def log(message: => String): Unit = {
    logger.log(LogSupport.level, message)
  }

  def debug(message: => String): Unit = {
    logger.debug(message)
  }

  /**
   * Warnings ignore the configured cache level.
   */
  def warn(message: => String): Unit = {
    logger.warn(message)
  }
}
