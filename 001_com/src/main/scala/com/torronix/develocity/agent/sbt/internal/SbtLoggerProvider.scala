/*
 * Keeps one shared logger named "ge-logger". Each configureLogger call removes that logger's
 * appenders and attaches a new console appender. Its level comes from ThisBuild /
 * develocityConfiguration / logLevel, or Info when unset.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.agent.sbt.DevelocityPlugin.autoImport.develocityConfiguration
import sbt._
import sbt.gradle.develocity.LoggerContextAccess.loggerContext
import sbt.internal.util.{ConsoleAppender, ManagedLogger}
import sbt.util.Level

object SbtLoggerProvider extends Serializable {

  private val logLevelSetting = ThisBuild / develocityConfiguration / Keys.logLevel

  private val logger = loggerContext.logger("ge-logger", None, None)

  def configureLogger(state: State): ManagedLogger = {
    val appender = ConsoleAppender("ge-console-appender")
    val logLevel = state.getSetting(logLevelSetting).getOrElse(Level.Info)
    // Clearing first means repeated calls replace the appender rather than stacking duplicates
    // that would print each line twice.
    loggerContext.clearAppenders(logger.name)
    loggerContext.addAppender(logger.name, (appender, logLevel))
    logger
  }

}
