/*
 * Assembles the first plugin context from the sbt state at startup. It reads the build structure,
 * root project, sbt and agent versions, directories, build switches and log level, then wires them
 * into an SbtPluginContext together with two freshly reset loggers.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration
import com.torronix.develocity.agent.sbt.internal.buildscan.data.BuildScanDataFactory
import com.torronix.develocity.agent.sbt.internal.listeners.SbtMessageBus
import com.torronix.enterprise.version.buildagent.{BuildAgentToolVersion, BuildAgentVersion}
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion
import sbt.internal.ProjectNavigation
import sbt.{BasicCommandStrings, BuildPaths, Keys, Project, State, ThisBuild}

object SbtContextFactory {

  def createContext(config: DevelocityConfiguration, messageBus: SbtMessageBus, initialSbtState: State): PluginContext = {
    import sbt.io.syntax._

    val structure = Project.structure(initialSbtState)
    val root = new ProjectNavigation(initialSbtState).getRoot(structure.root)
    val version = BuildAgentToolVersion.of(BuildAgentVersion.parse(Project.extract(initialSbtState).get(Keys.sbtVersion)), CurrentBuildAgentVersion.get)
    val globalBase = BuildPaths.getGlobalBase(initialSbtState)
    // A configured storage directory wins; otherwise it is .develocity under sbt's global base.
    val storageDir = config.storageDirectory.getOrElse(globalBase / ".develocity")
    val metadataHashMaterial = BuildScanDataFactory.create(storageDir, version.agentVersion)
    val extracted = Project.extract(initialSbtState)
    // The Ivy home is optional: a missing ivyPaths or ivyHome gives None.
    val directories = new SbtDirectories(initialSbtState.baseDir.toPath, globalBase.toPath, extracted.getOpt(Keys.ivyPaths).flatMap(_.ivyHome).map(_.toPath), metadataHashMaterial, storageDir.toPath)

    // Whether the last remaining command starts an interactive shell
    val isShell = initialSbtState.remainingCommands.lastOption.exists(cmd =>
      cmd.commandLine == s"${BasicCommandStrings.IfLast} ${BasicCommandStrings.Shell}" ||
        cmd.commandLine == BasicCommandStrings.Shell ||
        cmd.commandLine.contains("idea-shell"))
    // The last switch records whether the command queue ends in an interactive shell; an empty
    // queue counts as no shell.
    val switches = new Switches(
      extracted.get(ThisBuild / Keys.useCoursier),
      extracted.get(ThisBuild / Keys.offline),
      extracted.get(ThisBuild / Keys.turbo),
      extracted.get(ThisBuild / Keys.parallelExecution),
      extracted.get(ThisBuild / Keys.semanticdbEnabled),
      isShell
    )

    // The level is read once here and shared by both loggers and the context.
    val logLevel = BuildLoggers.getLogLevel(initialSbtState)

    // The loggers returned are the same shared named objects each time, so creating them here also
    // changes the output of loggers held by any earlier context.
    new SbtPluginContext(
      config,
      messageBus,
      DevelocitySbtStateFactory.toState(initialSbtState),
      root,
      BuildStructureDataFactory.create(structure),
      version,
      BuildLoggers.createConsoleLogger(logLevel),
      directories,
      switches,
      BuildLoggers.createMessageBusLogger(logLevel, messageBus),
      logLevel
    )
  }
}
