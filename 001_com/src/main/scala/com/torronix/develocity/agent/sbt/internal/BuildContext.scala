/*
 * Builds the concrete SbtContext from a Develocity configuration, a message bus and the sbt State
 * that exists when the build loads. Values derived from that initial state are lazy vals: the tool
 * version, build modes, project structure, root path and logger. Each is computed at most once per
 * Context. Two things change over time and are kept in volatile fields: the current state and the
 * scan session. The scan session is opened on first use and opened again after clearScanSession.
 * Storage defaults to a .develocity folder under sbt's global base.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration
import com.torronix.develocity.agent.sbt.internal.listeners.SbtMessageBus
import com.torronix.develocity.agent.sbt.internal.services.{PostBuildTasks, RandomIdGenerator}
import com.torronix.develocity.agent.sbt.internal.services.agent.{AgentSetup, AgentSetupFactory}
import com.torronix.enterprise.agent.storage.{AgentStorage, ScanSession}
import com.torronix.enterprise.version.buildagent.{BuildAgentToolVersion, Version}
import com.torronix.scan.plugin.internal.buildscan.timestamps.{TimestampProvider, TimestampRecorder}
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion
import com.torronix.scan.plugin.internal.system.osinfo.ToolInfo
import sbt.BasicCommandStrings.{Shell, IfLast}

import sbt._
import sbt.Keys._
import sbt.internal.ProjectNavigation
import sbt.io.syntax.fileToRichFile
import sbt.util.Logger

import java.io.File

case class Context(dvConfig: DevelocityConfiguration,
                   messageBus: SbtMessageBus,
                   initialSbtState: State) extends SbtContext {

  override lazy val getToolVersion: BuildAgentToolVersion = {
    BuildAgentToolVersion.of(Version.parse(Project.extract(initialSbtState).get(sbtVersion)), CurrentBuildAgentVersion.get())
  }

  override def getStorageDirectory: File = storageDirectory
  private val storageDirectory = dvConfig.storageDirectory.getOrElse(BuildPaths.getGlobalBase(initialSbtState) / ".develocity")

  override val getAgentSetup: AgentSetup = AgentSetupFactory.create(getStorageDirectory, getToolVersion.agentVersion)

  override val getMetaRecorder: TimestampProvider = new TimestampRecorder
  override val getToolType: ToolInfo = ToolInfo.of(getToolVersion.toolType)

  /**
   * Starts as the load-time state; setCurrentState replaces it, while every lazy value below keeps
   * reading initialSbtState.
   */
  @volatile private var currentState: State = initialSbtState

  def getCurrentState: State = currentState
  def setCurrentState(state: State): Unit = {
    currentState = state
  }

  @volatile private var scanSession: ScanSession = _
  def clearScanSession(): Unit = {
    scanSession = null
  }

  /**
   * Opens a session from the located storage directory on the first call and caches it. Once
   * clearScanSession has run, the next call opens a new one.
   */
  override def getScanSession: ScanSession = {
    if (scanSession == null) {
      scanSession = createScanSession
    }
    scanSession
  }

  private def createScanSession: ScanSession =
    AgentStorage.open(AgentStorage.defaults(), AgentStorage.locate(getStorageDirectory)).session

  override lazy val getSettings: BuildModes = {
    val extracted = Project.extract(initialSbtState)
    import extracted._
    BuildModes(
      get(ThisBuild / useCoursier),
      get(ThisBuild / offline),
      get(ThisBuild / turbo),
      get(ThisBuild / parallelExecution),
      get(ThisBuild / semanticdbEnabled),
      hasDvCommand)
  }

  override lazy val getBaseDir: File = initialSbtState.baseDir
  override lazy val getLogger: Logger = SbtLoggerProvider.configureLogger(initialSbtState)
  override lazy val getProjectStructure: BuildStructure2 = BuildStructureConverter.convert(Project.structure(initialSbtState))
  override lazy val getRootPath: String = new ProjectNavigation(initialSbtState).getRoot(getProjectStructure.getRoot)
  /**
   * True only when the last pending command is `IfLast Shell`, plain `Shell`, or an idea-shell
   * line such as "; set ideaPort in Global := 5005 ; idea-shell". An empty command queue gives
   * false.
   */
  override lazy val hasDvCommand: Boolean = {
    initialSbtState.remainingCommands.lastOption.exists(isIfLastShellCommand)
  }

  override def getPluginVersion: String = getToolVersion.agentVersion.toString
  override def getPostBuildTasks: Option[Task[_]] = PostBuildTasks.pending

  /**
   * Returns a new Context that keeps the message bus, so all lazy values are recomputed for the
   * new config and state, and the scan session starts unopened.
   */
  override def copyWith(config: DevelocityConfiguration, state: State): SbtContext =
    copy(dvConfig = config, initialSbtState = state)

  private def isIfLastShellCommand(cmd: Exec) = {
    cmd.commandLine == s"$IfLast $Shell" ||
      cmd.commandLine == s"$Shell" ||
      cmd.commandLine.matches("""^; set ideaPort in Global := \d+ ; idea-shell$""")
  }
}
