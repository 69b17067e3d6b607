package com.torronix.develocity.agent.sbt.internal.pkge

import com.torronix.develocity.agent.sbt.internal.listeners.{BasicActor, BuildReloaded, CommandExecutionFinished, CommandProcessingStarting, SbtMessage}
import com.torronix.develocity.agent.sbt.internal.SbtContext
import sbt.internal.CommandStrings.LoadProject

/**
 * One scan covers all commands from the first trackable one until LoadProject finishes, a command
 * fails, or nothing remains. After LoadProject the actor stops reacting.
 */
private class CommandAwareBatchBuildScanManager(ctx: SbtContext) extends BasicActor[SbtMessage] {

  import CommandAwareBatchBuildScanManager._

  private var context: SbtContext = ctx
  private var projectLoaded: Boolean = false
  private var currentManager: CommandHandler = _

  override def receive(event: SbtMessage): Unit = if (!projectLoaded) event match {

    // The scan records the whole remaining command list at the moment its first trackable command
    // starts.
    case CommandProcessingStarting(s, _) if currentManager == null && CommandPolicy.isNotIgnored(s) && CommandPolicy.isTrackable(s) =>
      val manager = ScanManagerFactory.create(CommandPolicy.getTrackableCommands(context), context)
      manager.start()
      currentManager = manager

    case BuildReloaded(newCtx) =>
      // Later classification reads the state from the reloaded context.
      context = newCtx

    case CommandExecutionFinished(s, result) if currentManager != null =>
      // finish is sent for every command, but complete only when the scan ends.
      currentManager.finish(result.swap.toOption)
      if (isLoadCommandOrFailed(s, result)) {
        currentManager.complete(CommandHandler.ResultClassifier.classify(context.getCurrentState, result))
        currentManager = null
        if (s == LoadProject) projectLoaded = true
      }

    case _ =>
  }
  override def toString = "CommandAwareBatchBuildScanManager"

}

object CommandAwareBatchBuildScanManager {

  private def isLoadCommandOrFailed(command: String, result: Either[Throwable, sbt.State]) =
    // The scan ends on LoadProject, on a thrown error, or on a state with no remaining commands or
    // one returning from sbt.
    command == LoadProject || result.isLeft || result.exists(isFinalState)

  private def isFinalState(s: sbt.State) =
    s.remainingCommands.isEmpty || CommandPolicy.isFinished(s)
}
