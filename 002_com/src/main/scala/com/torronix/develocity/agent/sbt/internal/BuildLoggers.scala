/*
 * Builds the plugin's sbt loggers by clearing and re-attaching appenders on named loggers in the
 * shared logger context. The two fixed loggers are reused, so each create call replaces their
 * appenders rather than adding to them. Per-use loggers get distinct names from a counter and gain
 * appenders only through attachAppenders.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.agent.sbt.DevelocityPlugin.{ autoImport => ThisBuildKeys }
import com.torronix.develocity.agent.sbt.internal.listeners.SbtMessageBus
import sbt.Keys
import sbt.State
import sbt.ThisBuild
import sbt.internal.util.{Appender, ConsoleAppender, ManagedLogger}
import sbt.util.{Level, Logger}
import sbt.gradle.develocity.LoggerContextAccess

object BuildLoggers {

  private val logLevelKey = ThisBuild / ThisBuildKeys.develocityConfiguration / Keys.logLevel

  private val geLogger = LoggerContextAccess.loggerContext.logger("ge-logger", None, None)
  private val develocityLogger = LoggerContextAccess.loggerContext.logger("develocity-logger", None, None)

  private val loggerCounter = new java.util.concurrent.atomic.AtomicInteger(0)
  /**
   * The counter makes each call's name distinct, for example develocity-eob-logger-0 and then
   * develocity-eob-logger-1.
   */
  def nextLoggerName = s"develocity-eob-logger-${loggerCounter.getAndIncrement()}"

  /**
   * Falls back to Info when the level setting is not defined in this state.
   */
  def getLogLevel(state: State): Level.Value = state.getSetting(logLevelKey).getOrElse(Level.Info)

  def createConsoleLogger(logLevel: Level.Value): Logger =
    resetLogger(geLogger, logLevel, Seq(createConsoleAppender))

  /**
   * Output goes both to the console and to the message bus, each at the given level.
   */
  def createMessageBusLogger(logLevel: Level.Value, messageBus: SbtMessageBus): Logger =
    resetLogger(develocityLogger, logLevel, Seq(createConsoleAppender, sbt.internal.util.BuildScanLoggerFactory.consoleAppender(messageBus)))

  def createConsoleAppender: Appender =
    ConsoleAppender("ge-console-appender")

  private def resetLogger(logger: ManagedLogger, logLevel: Level.Value, appenders: Seq[Appender]): Logger = {
    LoggerContextAccess.loggerContext.clearAppenders(logger.name)
    attachAppenders(logger, logLevel, appenders)
  }

  def attachAppenders(logger: ManagedLogger, logLevel: Level.Value, appenders: Seq[Appender]): Logger = {
    appenders.foreach(appender => LoggerContextAccess.loggerContext.addAppender(logger.name, (appender, logLevel)))
    logger
  }
}
