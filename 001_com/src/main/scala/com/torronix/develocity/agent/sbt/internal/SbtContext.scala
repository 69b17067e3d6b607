/*
 * Defines everything the plugin reads from the running build. That covers versions, storage and
 * base directories, the logger, settings, the project structure, the scan session, and the mutable
 * current sbt state. copyWith derives a context for new configuration and state.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration
import com.torronix.develocity.agent.sbt.internal.listeners.SbtMessageBus
import com.torronix.develocity.agent.sbt.internal.services.agent.AgentSetup
import com.torronix.enterprise.agent.storage.ScanSession
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion
import com.torronix.scan.plugin.internal.buildscan.timestamps.TimestampProvider
import com.torronix.scan.plugin.internal.system.osinfo.ToolInfo
import sbt.util.Logger
import sbt.{State, Task}

import java.io.File

trait SbtContext {
  def getToolVersion: BuildAgentToolVersion
  def getStorageDirectory: File
  def getPluginVersion: String
  def dvConfig: DevelocityConfiguration
  def getBaseDir: File
  def getAgentSetup: AgentSetup
  def getLogger: Logger
  def getMetaRecorder: TimestampProvider
  def initialSbtState: State
  def getCurrentState: State
  def setCurrentState(state: State): Unit
  def getPostBuildTasks: Option[Task[_]]
  def getRootPath: String
  def getSettings: BuildModes
  def getProjectStructure: BuildStructure2
  def getToolType: ToolInfo
  def messageBus: SbtMessageBus
  def getScanSession: ScanSession
  def clearScanSession(): Unit
  def hasDvCommand: Boolean
  def copyWith(config: DevelocityConfiguration, state: State): SbtContext

  /**
   * Enabled when the running sbt version is equal to or newer than the minimum. This val runs
   * during trait initialisation, before the implementing class's body vals are set. So
   * getToolVersion must not depend on them; Context makes it a lazy val read from a constructor
   * parameter.
   */
  val isEnabled: Boolean = !getToolVersion.toolVersion.isOlderThan(MinimumSbtVersion.getMinimumVersion)

  /**
   * An agent version whose asString is "1.2" gives "develocity-sbt-plugin/1.2".
   */
  val getAgentVersionString: String = s"develocity-sbt-plugin/${getToolVersion.agentVersion.asString}"
}
