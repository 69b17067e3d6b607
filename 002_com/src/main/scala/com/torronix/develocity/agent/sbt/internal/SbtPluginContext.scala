/*
 * Holds one snapshot of the plugin wiring for a given sbt state and hands out its parts through
 * the PluginContext getters. The mutable pieces are the current state, the legacy-mode and
 * user-agent values set during trait initialization, and a lazily built agent session that stays
 * cached until it is cleared. createForState keeps the message bus, root name, version, paths and
 * switches while rebuilding the structure, state and loggers. createLogger makes a separately
 * named logger that the caller must close to remove it.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration
import com.torronix.develocity.agent.sbt.internal.buildscan.UniqueIdPatterns
import com.torronix.develocity.agent.sbt.internal.listeners.SbtMessageBus
import com.torronix.develocity.agent.sbt.internal.logging.CloseableLogger
import com.torronix.enterprise.agent.info.{BuildAgentInfo, BuildAgentInfos}
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion
import com.torronix.scan.plugin.internal.agent.types.AgentType
import com.torronix.scan.plugin.internal.events.BuildEventSink
import com.torronix.scan.plugin.internal.events.time.EventTimestamp
import sbt.State
import sbt.gradle.develocity.LoggerContextAccess
import sbt.util.{Level, Logger}

/**
 * Overall plugin context wiring together all necessary parts for the plugin to work.
 */
class SbtPluginContext(
    dvConfig: DevelocityConfiguration,
    messageBus: SbtMessageBus,
    initialSbtState: DevelocitySbtState,
    rootProjectName: String,
    structure: BuildStructureData,
    agentToolVersion: BuildAgentToolVersion,
    logger: Logger,
    val paths: SbtDirectories,
    switches: Switches,
    publishingLogger: Logger,
    logLevel: Level.Value
) extends PluginContext {
  @volatile private var currentState: DevelocitySbtState = initialSbtState                  // Internal access to Sbt State

  /**
   * Declared with = _ so that no initializer runs after the trait body has already set these
   * values during construction.
   */
  private var legacyMode: Boolean = _                                                       // Set when the sbt version is older than the threshold version
  private var userAgent: String = _                                                         // Plugin identifier including the agent version

  /**
   * Null means not yet resolved or cleared; getAgentSession rebuilds it on the next access.
   */
  @volatile private var agentSession: BuildAgentInfo = _                                    // Build-agent info, created lazily

  override def isLegacyMode: Boolean = legacyMode

  override def getUserAgent: String = userAgent

  override def setLegacyMode(value: Boolean): Unit = { legacyMode = value }

  override def setUserAgent(value: String): Unit = { userAgent = value }

  override def getConfiguration: DevelocityConfiguration = dvConfig

  override def getMessageBus: SbtMessageBus = messageBus

  override def getInitialState: DevelocitySbtState = initialSbtState

  override def getRootProjectName: String = rootProjectName

  override def getStructure: BuildStructureData = structure

  override def getToolVersion: BuildAgentToolVersion = agentToolVersion

  override def getLogger: Logger = logger

  def getPaths: SbtDirectories = paths

  override def getSwitches: Switches = switches

  override def getPublishingLogger: Logger = publishingLogger

  override def getLogLevel: Level.Value = logLevel

  override val getToolType: AgentType = AgentType.create(agentToolVersion.toolType)

  /**
   * True only when the startup command queue ended in an interactive shell.
   */
  override lazy val isSwitchEnabled: Boolean = getSwitches.interactiveMode

  override def getCurrentState: DevelocitySbtState = currentState

  override def setCurrentState(state: DevelocitySbtState): Unit = currentState = state

  override def clearAgentSession(): Unit = agentSession = null

  /**
   * Resolves the session on the first call or after clearAgentSession, then returns the cached
   * value.
   */
  override def getAgentSession: BuildAgentInfo = {
    if (agentSession == null) {
      agentSession = buildAgentSession
    }
    agentSession
  }

  override def getBuildAgentKey: String = UniqueIdPatterns.current.key

  override def getPathConfig: DirectorySource = getPaths

  /**
   * Combines the default settings with any agent info stored under the storage directory and takes
   * the resolved agent info.
   */
  private def buildAgentSession: BuildAgentInfo = BuildAgentInfos.resolve(BuildAgentInfos.defaultSettings(), BuildAgentInfos.fromDirectory(getPaths.storageDir.toFile)).agentInfo()

  /**
   * The level is read from the new state, so a changed setting affects both rebuilt loggers.
   * Resetting the shared named loggers also changes the output of loggers held by earlier
   * contexts.
   */
  override def createForState(config: DevelocityConfiguration, state: sbt.State): PluginContext = {
    val buildStructure = BuildStructureDataFactory.create(sbt.Project.structure(state))
    val level = BuildLoggers.getLogLevel(state)
    new SbtPluginContext(
      config,
      this.getMessageBus,
      DevelocitySbtStateFactory.toState(state),
      this.getRootProjectName,
      buildStructure,
      this.getToolVersion,
      BuildLoggers.createConsoleLogger(level),
      this.getPaths,
      this.getSwitches,
      BuildLoggers.createMessageBusLogger(level, this.getMessageBus),
      level
    )
  }

  /**
   * Each call gets a fresh name from the counter, so its appenders stay separate from other
   * loggers. The console appender is always attached; the timestamped appender feeding the event
   * sink is added only when build-logging capture is on.
   */
  override def createLogger(ts: EventTimestamp, eventSink: BuildEventSink): CloseableLogger = {
    val managedLogger = LoggerContextAccess.loggerContext.logger(BuildLoggers.nextLoggerName, None, None)
    val appenders = if (getConfiguration.buildScan.capture.buildLogging)
      Array(BuildLoggers.createConsoleAppender, sbt.internal.util.BuildScanLoggerFactory.timestampedConsoleAppender(ts, eventSink))
    else
      Array(BuildLoggers.createConsoleAppender)
    BuildLoggers.attachAppenders(managedLogger, getLogLevel, appenders)

    new CloseableLogger {
      override def trace(t: => Throwable): Unit = managedLogger.trace(t)

      override def success(message: => String): Unit = managedLogger.success(message)

      override def log(level: Level.Value, message: => String): Unit = managedLogger.log(level, message)

      // Removes the logger from the shared context by name, so the caller must call this to
      // release it.
      override def close(): Unit = LoggerContextAccess.loggerContext.remove(managedLogger.name)
    }
  }
}
