/*
 * Classifies sbt command strings and states for the scan managers: which internal commands to
 * skip, which commands may start a scan, when a run is over, and how a command is named in a scan.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.develocity.agent.sbt.internal.PluginContext
import sbt.State
import sbt.BasicCommandStrings.{FailureWall, Shell, Shutdown, StashOnFailure, PopOnFailure}
import sbt.BasicCommandStrings.{OnFailure, IfLast}
import sbt.internal.CommandStrings.{LoadProject, LoadProjectImpl}
import sbt.internal.CommandStrings.LoadFailed

private object CommandPolicy {

  private val ignoredCommands: Set[String] = Set(
    s"$IfLast $Shell", StashOnFailure, PopOnFailure, FailureWall,
    "notifyUsersAboutShell",

    LoadProjectImpl,
    s"$OnFailure $LoadFailed",
  )

  private val loadCommands: Set[String] = Set(
    LoadProject,
    Shutdown,
  )

  def isShellOnly(state: State): Boolean =
    state.remainingCommands.size == 1 && state.remainingCommands.head.commandLine == Shell

  def isFinished(state: State): Boolean = state.next match {
      case _: sbt.State.Return => true
      case _ => false
    }

  def isNotIgnored(command: String): Boolean = !ignoredCommands.contains(command)

  /**
   * Project loading, shutdown and any command whose text begins with bsp never start a scan.
   */
  def isTrackable(command: String): Boolean = !(loadCommands.contains(command) || isBspCommand(command))

  private def isBspCommand(command: String): Boolean = command.startsWith("bsp")

  /**
   * The commands sbt was started with, as they stood when the build was loaded.
   */
  def getTrackableCommands(ctx: PluginContext): List[String] = {
    // Only ignored commands are dropped here, so load and shutdown commands stay in the recorded
    // list.
    ctx.getInitialState.remainingCommands.filter(isNotIgnored)
  }

  /**
   * The command as typed in a project other than the root project gets that project's command in
   * front (see DevelocitySbtState.currentProjectCommand).
   */
  def withProjectPrefix(projectCommand: Option[String], command: String): List[String] = {
    projectCommand match {
      case None =>
        List(command)
      // With prefix project foo, ;compile;test becomes project foo;compile;test and compile
      // becomes project foo; compile; the trim only guides the choice, and the command is appended
      // untrimmed.
      case Some(prefix) if command.trim.startsWith(";") =>
        List(prefix + command)
      case Some(prefix) =>
        List(s"$prefix; $command")
    }
  }
}
