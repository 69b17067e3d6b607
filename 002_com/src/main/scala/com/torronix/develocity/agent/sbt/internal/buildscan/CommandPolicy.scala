package com.torronix.develocity.agent.sbt.internal.pkge

import com.torronix.develocity.agent.sbt.internal.ExecuteProgressDetector.isExecuteProgressAvailable
import com.torronix.develocity.agent.sbt.internal.listeners.BasicActor
import com.torronix.develocity.agent.sbt.internal.listeners.SbtMessage
import com.torronix.develocity.agent.sbt.internal.{SbtContext, pkge}
import sbt.{Project, State}
import sbt.BasicCommandStrings.{FailureWall, Shell, Shutdown, StashOnFailure, PopOnFailure}
import sbt.BasicCommandStrings.{OnFailure, IfLast}
import sbt.internal.CommandStrings.{LoadProject, LoadProjectImpl}
import sbt.internal.CommandStrings.{LoadFailed, ProjectCommand}

import scala.util.control.NonFatal

private object CommandPolicy {

  /**
   * These commands are dropped from the command lists a scan records, and they never start a scan.
   */
  private val ignoredCommands: Set[String] = Set(
    s"$IfLast $Shell", StashOnFailure, PopOnFailure, FailureWall,
    "notifyUsersAboutShell",

    LoadProjectImpl,
    s"$OnFailure $LoadFailed",
  )

  /**
   * These are kept in getTrackableCommands but are never allowed to start a scan.
   */
  private val loadCommands: Set[String] = Set(
    LoadProject,
    Shutdown,
  )

  def createActor(ctx: SbtContext): BasicActor[SbtMessage] = {
    // hasDvCommand picks interactive or batch, and execute-progress support picks the
    // command-aware variants.
    if (ctx.hasDvCommand)
      if (isExecuteProgressAvailable) new CommandAwareInteractiveBuildScanManager(ctx)
      else new InteractiveBuildScanManager(ctx)
    else
      if (isExecuteProgressAvailable) new CommandAwareBatchBuildScanManager(ctx)
      else new pkge.BatchBuildScanManager(ctx)
  }

  def isShellOnly(state: State): Boolean =
    // A state left with only [shell] gives true, while [compile, shell] gives false.
    state.remainingCommands.size == 1 && state.remainingCommands.head.commandLine == Shell

  def isFinished(state: State): Boolean = state.next match {
      case sbt.State.Return(_) => true
      case _ => false
    }

  def isNotIgnored(command: String): Boolean = !ignoredCommands.contains(command)

  def isTrackable(command: String): Boolean = !(loadCommands.contains(command) || isBspCommand(command))

  /**
   * Any command beginning with "bsp" counts, e.g. "bspReload".
   */
  private def isBspCommand(command: String): Boolean = command.startsWith("bsp")

  def getTrackableCommands(ctx: SbtContext): List[String] = {
    ctx.getSbtState.remainingCommands.map(_.commandLine).filter(isNotIgnored)
  }

  def withProjectPrefix(state: State, command: String): List[String] = {

    def getProjectCommandPrefix: Option[String] = {
      val ref = Project.current(state)
      val structure = Project.structure(state)
      val isRoot = ref.build == structure.root
      // If the root project lookup fails, the prefix is dropped and the command is recorded as it
      // is.
      try {
        val isRootProject = structure.rootProject(ref.build) == ref.project
        if (isRoot && isRootProject) None  // inside root project
        else if (isRoot) Some(s"$ProjectCommand ${ref.project}") // inside non-root project of root build
        else Some(s"$ProjectCommand {${ref.build}}${ref.project}") // inside non-root project of non-root build
      } catch {
        case NonFatal(_) => None
      }
    }

    getProjectCommandPrefix match {
      case None =>
        List(command)
      // A command already starting with ";" takes the prefix with no extra separator, e.g.
      // "project core" + "; compile" gives "project core; compile".
      case Some(prefix) if command.trim.startsWith(";") =>
        List(prefix + command)
      case Some(prefix) =>
        List(s"$prefix; $command")
    }
  }
}
