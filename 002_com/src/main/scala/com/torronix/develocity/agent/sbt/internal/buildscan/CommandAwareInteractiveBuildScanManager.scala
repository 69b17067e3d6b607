package com.torronix.develocity.agent.sbt.internal.pkge

import com.torronix.develocity.agent.sbt.internal.listeners.{BasicActor, BuildReloaded, CommandExecutionFinished, CommandProcessingStarting, SbtMessage}
import com.torronix.develocity.agent.sbt.internal.SbtContext
import sbt.BasicCommandStrings.Shell
import sbt.{Exec, State}
import sbt.internal.CommandStrings.LoadProject

/**
 * Each trackable command gets its own scan, with the current project prefixed when it is not the
 * root project.
 */
private class CommandAwareInteractiveBuildScanManager(ctx: SbtContext) extends BasicActor[SbtMessage] {

  import CommandAwareInteractiveBuildScanManager._

  private var context: SbtContext = ctx
  private var projectLoaded: Boolean = false

  /**
   * Scans start only while the command list ends with shell. The flag is set again each time shell
   * finishes.
   */
  private var endsWithShell: Boolean = context.getSbtState.remainingCommands.lastOption.exists(isShellCommand)
  private var currentManager: CommandHandler = _

  override def receive(event: SbtMessage): Unit = if (!projectLoaded) event match {

    case CommandProcessingStarting(s, state) if endsWithShell && currentManager == null && CommandPolicy.isNotIgnored(s) && CommandPolicy.isTrackable(s) =>
      if (s == Shell) {
        // Reaching shell blocks new scans, and finishing shell turns them back on for commands
        // entered at the prompt.
        endsWithShell = false // ignore commands after the last `shell`
      } else {
        val manager = ScanManagerFactory.create(CommandPolicy.withProjectPrefix(state, s), context)
        manager.start()
        currentManager = manager
      }

    case BuildReloaded(newCtx) =>
      context = newCtx

    case CommandExecutionFinished(s, result) =>
      if (s == Shell) {
        endsWithShell = true
      }
      if (currentManager != null) {
        currentManager.finish(result.swap.toOption)
        if (isLoadCommandOrFailed(s, result)) {
          currentManager.complete(CommandHandler.ResultClassifier.classify(context.getCurrentState, result))
          currentManager = null
          if (s == LoadProject) projectLoaded = true
        }
      }

    case _ =>
  }

  override def toString = "CommandAwareInteractiveBuildScanManager"

}

object CommandAwareInteractiveBuildScanManager {
  private def isShellCommand(c: Exec): Boolean = c.commandLine == Shell

  private def isShellOnly(state: State): Boolean = CommandPolicy.isShellOnly(state)

  private def isLoadCommandOrFailed(command: String, result: Either[Throwable, sbt.State]) =
    // The scan ends on LoadProject, on a thrown error, or once only shell remains, which means the
    // command is done and control is back at the prompt.
    command == LoadProject || result.isLeft || result.exists(isShellOnly)
}
