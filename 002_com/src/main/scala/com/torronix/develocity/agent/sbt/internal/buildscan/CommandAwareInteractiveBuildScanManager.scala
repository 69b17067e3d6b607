/*
 * Gives each command typed at the sbt shell its own build scan, but only while the startup command
 * list ends with the shell command. The shell command finishing re-arms scanning, so the next
 * trackable command gets a handler named for that command with the current project prefix. That
 * scan is completed when the command throws, the project-load command finishes, or only the shell
 * command remains queued. After the project-load command completes a scan, all events are dropped.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.develocity.agent.sbt.internal.listeners.{BasicActor, CommandExecutionFinished, CommandProcessingStarting, SbtMessage}
import com.torronix.develocity.agent.sbt.internal.{ContextProvider, DevelocitySbtState, DevelocitySbtStateFactory}
import sbt.BasicCommandStrings.Shell
import sbt.State
import sbt.internal.CommandStrings.LoadProject

private class CommandAwareInteractiveBuildScanManager(contextAccess: ContextProvider) extends BasicActor[SbtMessage] {

  import CommandAwareInteractiveBuildScanManager._

  private var projectLoaded: Boolean = false

  /**
   * False when the startup list does not end with the shell command, so no scan starts unless a
   * shell command later finishes.
   */
  private var endsWithShell: Boolean = contextAccess.context.getInitialState.remainingCommands.lastOption.contains(Shell)
  private var currentManager: CommandHandler = _
  /** The state the scanned command started from, for telling whether it failed. */
  private var commandStart: DevelocitySbtState = DevelocitySbtStateFactory.empty

  override def receive(event: SbtMessage): Unit = if (!projectLoaded) event match {

    case CommandProcessingStarting(s, state) if endsWithShell && currentManager == null && CommandPolicy.isNotIgnored(s) && CommandPolicy.isTrackable(s) =>
      if (s == Shell) {
        endsWithShell = false // ignore commands after the last `shell`
      } else {
        commandStart = DevelocitySbtStateFactory.toState(state)
        val manager = ScanManagerFactory.create(CommandPolicy.withProjectPrefix(commandStart.currentProjectCommand, s), contextAccess, isCommandAware = true)
        manager.start()
        currentManager = manager
      }

    case CommandExecutionFinished(s, result) =>
      // Checked before the handler test so the flag is set again even when no scan is open.
      if (s == Shell) {
        endsWithShell = true
      }
      if (currentManager != null) {
        currentManager.finish(result.swap.toOption)
        if (isLoadCommandOrFailed(s, result)) {
          currentManager.complete(CommandHandler.ResultClassifier.classify(commandStart, result))
          currentManager = null
          if (s == LoadProject) projectLoaded = true
        }
      }

    case _ =>
  }

  override def toString = "CommandAwareInteractiveBuildScanManager"

}

object CommandAwareInteractiveBuildScanManager {
  private def isShellOnly(state: State): Boolean = CommandPolicy.isShellOnly(state)

  private def isLoadCommandOrFailed(command: String, result: Either[Throwable, sbt.State]) =
    command == LoadProject || result.isLeft || result.exists(isShellOnly)
}
