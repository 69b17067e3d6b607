/*
 * Defines the plugin's shared context: configuration, message bus, sbt state snapshots, loggers,
 * paths, switches, version info and agent session. Implementations hold the values. The trait body
 * derives legacy mode and the user agent from the tool version while an implementation is being
 * constructed. createForState produces a fresh context for a new sbt state.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration
import com.torronix.develocity.agent.sbt.internal.listeners.SbtMessageBus
import com.torronix.develocity.agent.sbt.internal.logging.CloseableLogger
import com.torronix.enterprise.agent.info.BuildAgentInfo
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion
import com.torronix.scan.plugin.internal.agent.types.AgentType
import com.torronix.scan.plugin.internal.events.BuildEventSink
import com.torronix.scan.plugin.internal.events.time.EventTimestamp
import sbt.util.Level.Value
import sbt.State
import sbt.util.Logger

trait PluginContext {

  def isLegacyMode: Boolean
  def setLegacyMode(value: Boolean): Unit
  def getUserAgent: String
  def setUserAgent(value: String): Unit
  def getConfiguration: DevelocityConfiguration
  def getMessageBus: SbtMessageBus
  def getInitialState: DevelocitySbtState
  def getCurrentState: DevelocitySbtState
  def setCurrentState(value: DevelocitySbtState): Unit
  def getRootProjectName: String
  def getStructure: BuildStructureData
  def getToolVersion: BuildAgentToolVersion
  def getLogger: Logger
  def getSwitches: Switches
  def getPublishingLogger: Logger
  def getLogLevel: Value
  def getToolType: AgentType
  def isSwitchEnabled: Boolean
  def getAgentSession: BuildAgentInfo
  def clearAgentSession(): Unit
  def getBuildAgentKey: String
  def getPathConfig: DirectorySource
  def createForState(config: DevelocityConfiguration, state: State): PluginContext
  def createLogger(ts: EventTimestamp, eventSink: BuildEventSink): CloseableLogger

  // Runs during construction, before the implementing class's own field initializers, so
  // implementations must not give these fields explicit initializers or the values set here would
  // be overwritten. Legacy mode is on when the running sbt version is older than the threshold
  // from AgentVersionHolder.
  setLegacyMode(getToolVersion.toolVersion.isOlderThan(AgentVersionHolder.getToolVersion))
  setUserAgent(s"develocity-sbt-plugin/${getToolVersion.agentVersion.asString()}")
}
