package com.torronix.develocity.agent.sbt.internal.buildcache

import sbt.util.Logger

class BuildLogger(logger: Logger) {

  /**
   * Level comes from CacheLogSettings; the by-name message is built only if the logger emits it.
   */
  def log(message: => String): Unit = {
    logger.log(CacheLogSettings.getLevel, message)
  }

  /**
   * Warnings ignore the configured cache level.
   */
  def warn(message: => String): Unit = {
    logger.warn(message)
  }
}
