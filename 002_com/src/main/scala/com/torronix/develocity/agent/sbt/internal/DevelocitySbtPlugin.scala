/*
 * Plugin context that answers every query with a fixed value made once when the object is first
 * used. Most of these values are empty or null-like: a null logger, an empty state, default
 * configuration, empty directories and a false switch. Only the legacy-mode flag and the
 * user-agent text can be changed after start-up.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration
import com.torronix.develocity.agent.sbt.internal.listeners.SbtMessageBus
import com.torronix.develocity.agent.sbt.internal.logging.{CloseableLogger, NullLogging}
import com.torronix.enterprise.agent.info.BuildAgentInfo
import com.torronix.enterprise.version.buildagent.{BuildAgentToolVersion, BuildAgent, BuildAgentVersion}
import com.torronix.scan.plugin.internal.agent.types.AgentType
import com.torronix.scan.plugin.internal.events.BuildEventSink
import com.torronix.scan.plugin.internal.events.time.EventTimestamp
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion
import sbt.State
import sbt.util.{Level, Logger}

object DevelocitySbtPlugin extends PluginContext {

  /**
   * Mutable flag read by `isLegacyMode` and written by `setLegacyMode`. It is false until set.
   */
  private var ready = false
  /**
   * Stays null until `setUserAgent` is called.
   */
  private var statusText: String = _

  override def isLegacyMode: Boolean = ready

  override def setLegacyMode(legacy: Boolean): Unit = this.ready = legacy

  override def getUserAgent: String = statusText

  override def setUserAgent(userAgent: String): Unit = this.statusText = userAgent

  override def getStructure: BuildStructureData = buildData

  override def getConfiguration: DevelocityConfiguration = configuration

  override def getPathConfig: DirectorySource = directories

  override def getLogger: Logger = logger

  override def isSwitchEnabled: Boolean = enabled

  override def getRootProjectName: String = label

  override def getInitialState: DevelocitySbtState = initialState

  override def getMessageBus: SbtMessageBus = messageBus

  override def getPublishingLogger: Logger = nullLogger

  override def getToolType: AgentType = agentType

  override def getSwitches: Switches = directoryPolicy

  override def getLogLevel: Level.Value = logLevel

  /**
   * Returns the shared empty state on every call, whatever was passed earlier to
   * `setCurrentState`, which does nothing.
   */
  override def getCurrentState: DevelocitySbtState = DevelocitySbtStateFactory.empty

  override def setCurrentState(state: DevelocitySbtState): Unit = ()

  override def clearAgentSession(): Unit = ()

  override def getAgentSession: BuildAgentInfo = BuildAgentInfo.INSTANCE

  override def getBuildAgentKey: String = ""

  /**
   * Lazy, so the version pair is built only on first access and reused after that.
   */
  override lazy val getToolVersion: BuildAgentToolVersion =
    BuildAgentToolVersion.of(BuildAgentVersion.INSTANCE, CurrentBuildAgentVersion.get)

  /**
   * Strict val, so the build structure is loaded once, during the object's initialization.
   */
  private val buildData = BuildStructureLoader.load

  private val configuration = DevelocityConfiguration.`default`

  private val directories: DirectorySource = EmptyDirectories

  private val logger: Logger = Logger.Null

  private val enabled: Boolean = false

  private val label: String = ""

  private val initialState: DevelocitySbtState = DevelocitySbtStateFactory.empty

  private val messageBus = new SbtMessageBus(Logger.Null)

  private val nullLogger: Logger = Logger.Null

  private val agentType: AgentType = AgentType.create(BuildAgent.SBT)

  private val directoryPolicy: Switches = DefaultSwitches.getSwitches

  private val logLevel = Level.Info

  /**
   * Ignores both arguments and returns this same singleton. Every state therefore shares one
   * context.
   */
  override def createForState(config: DevelocityConfiguration, state: State): PluginContext = this

  override def createLogger(ts: EventTimestamp, eventSink: BuildEventSink): CloseableLogger = NullLogging.getNullLogger
}
