/*
 * Holds the build cache log level and a logging on/off switch, both read once from the system
 * properties, and runs logging code only when the switch is on.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import sbt.util.{Level, Logger}

import com.torronix.develocity.agent.sbt.internal.support.ObfuscationSettings

object CacheLogSettings {

  private val level = ObfuscationSettings.logLevel().getOrElse(sys.props, Level.Debug)

  private val enabled = ObfuscationSettings.enabled().getOrElse(sys.props, false)

  private[buildcache] def getLevel = level

  private def isEnabled = enabled

  def ifEnabled(logger: Logger, op: BuildLogger => Unit): Unit = {
    // When logging is off, op is never called, so any work inside it, such as extra hashing, is
    // skipped.
    if (isEnabled) op(createLogger(logger))
  }

  def createLogger(logger: Logger): BuildLogger = new BuildLogger(logger)
}
