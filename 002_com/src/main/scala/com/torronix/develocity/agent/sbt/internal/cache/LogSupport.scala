package com.torronix.develocity.agent.sbt.internal.cache

import com.torronix.develocity.agent.sbt.internal.config.DevelocitySettings
import sbt.util.{Level, Logger}

object LogSupport {

  /** Read once on first use: cache logging is at debug level, and its details are logged only with develocity.internal.cache.verbose. */
  private lazy val verbose: Boolean = DevelocitySettings.cacheVerbose.getOrDefault(sys.props, false)

  private[cache] val level: Level.Value = Level.Debug

  implicit class LogHelper(private val logger: Logger) extends AnyVal {
    def withCacheLogger(op: BuildLogger => Unit): Unit = if (verbose) op(LogHelper.wrap(logger))
  }

  object LogHelper {
    def wrap(logger: Logger): BuildLogger = new BuildLogger(logger)
  }
}
