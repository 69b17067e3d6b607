/*
 * Turns a batch sbt run into a single build scan. When the first trackable command starts, one
 * handler is created for the whole starting command list and started. Each later finished command
 * is reported to it. The handler is completed when the project-load command finishes, a command
 * throws, or sbt has nothing left to run. Once the project-load command has completed a scan,
 * every later event is dropped.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.develocity.agent.sbt.internal.listeners.{BasicActor, CommandExecutionFinished, CommandProcessingStarting, SbtMessage}
import com.torronix.develocity.agent.sbt.internal.{ContextProvider, DevelocitySbtState, DevelocitySbtStateFactory}
import sbt.internal.CommandStrings.LoadProject

private class CommandAwareBatchBuildScanManager(contextAccess: ContextProvider) extends BasicActor[SbtMessage] {

  import CommandAwareBatchBuildScanManager._

  private var projectLoaded: Boolean = false
  private var currentManager: CommandHandler = _
  /** The state the last command started from, for telling whether it failed. */
  private var commandStart: DevelocitySbtState = DevelocitySbtStateFactory.empty

  override def receive(event: SbtMessage): Unit = if (!projectLoaded) event match {

    case CommandProcessingStarting(s, state) =>
      // Recorded for every starting command, scanned or not, so classification always compares
      // against the start of the command that just finished.
      commandStart = DevelocitySbtStateFactory.toState(state)
      // The scan records the whole command list sbt was started with at the moment its first
      // trackable command starts.
      if (currentManager == null && CommandPolicy.isNotIgnored(s) && CommandPolicy.isTrackable(s)) {
        val manager = ScanManagerFactory.create(CommandPolicy.getTrackableCommands(contextAccess.context), contextAccess, isCommandAware = true)
        manager.start()
        currentManager = manager
      }

    case CommandExecutionFinished(s, result) if currentManager != null =>
      currentManager.finish(result.swap.toOption)
      // For example, a command that returns a state with commands still queued and no Return keeps
      // the scan open for the next command.
      if (isLoadCommandOrFailed(s, result)) {
        currentManager.complete(CommandHandler.ResultClassifier.classify(commandStart, result))
        currentManager = null
        if (s == LoadProject) projectLoaded = true
      }

    case _ =>
  }
  override def toString = "CommandAwareBatchBuildScanManager"

}

object CommandAwareBatchBuildScanManager {

  private def isLoadCommandOrFailed(command: String, result: Either[Throwable, sbt.State]) =
    command == LoadProject || result.isLeft || result.exists(isFinalState)

  private def isFinalState(s: sbt.State) =
    s.remainingCommands.isEmpty || CommandPolicy.isFinished(s)
}
