package com.torronix.develocity.agent.sbt.internal.pkge

import java.util.concurrent.ExecutionException

import com.torronix.develocity.agent.sbt.internal.listeners.{BuildScanEnd, BuildScanStart, CommandCompleted, SbtMessageBus}
import sbt.State

private trait CommandHandler {
  def start(): Unit
  def finish(result: Option[Throwable]): Unit
  def complete(result: CommandHandler.CommandResult): Unit
}

private object CommandHandler {

  sealed trait CommandResult

  object ResultClassifier {

    case object Cancelled extends CommandResult
    case object Failed extends CommandResult
    case object Successful extends CommandResult

    /**
     * A thrown error is Cancelled or Failed depending on what it is. A returned state is Failed
     * only when isFailure holds, and Successful otherwise.
     */
    def classify(previousState: State, result: Either[Throwable, State]): CommandResult = {
      result.swap.toOption.map(isCancelled) match {
        case Some(true) => Cancelled
        case Some(false) => Failed
        case None => if (result.exists(isFailure(previousState))) Failed else Successful
      }
    }

    /**
     * The sbt.Cancelled class is matched by its name, so this needs no compile-time reference to
     * it.
     */
    private def isCancelled(e: Throwable) = e match {
      case t if t.getClass.getName == "sbt.Cancelled" => true
      case e: ExecutionException => e.getCause match {
        case i: sbt.Incomplete if i.message == Some("cancelled") =>
          true
      }
      case _ => false
    }

    private def isFailure(previousState: State)(state: State) = {
      // In interactive mode a failure shows as the onFailure handler being consumed and its
      // commands queued as the next ones to run.
      if (previousState.interactive) {
        previousState.onFailure.isDefined && state.onFailure.isEmpty && state.remainingCommands == previousState.onFailure.toList
      } else {
        // In batch mode only an sbt Exit with a non-zero code counts as a failure.
        state.next match {
          case sbt.State.Return(r) => r match {
            case r: sbt.Exit => r.code != 0
          }
          case _ => false
        }
      }
    }
  }

  class BatchBuildScanManager(listener: BuildScanListener,
                              messageBus: SbtMessageBus) extends CommandHandler {
    private var subscription: Any = _
    override def start(): Unit = {
      listener.send(BuildScanStart)
      subscription = messageBus.subscribe(listener)
      listener.onStart()
    }

    override def finish(maybeFailure: Option[Throwable]): Unit = {
      listener.send(CommandCompleted(maybeFailure))
    }

    override def complete(result: CommandResult): Unit = {
      try {
        listener.send(BuildScanEnd(result == ResultClassifier.Failed))
        messageBus.unsubscribe(subscription)
        listener.onStop()
        // Only a cancelled command asks for an offline save.
        listener.awaitCompletion(shouldPerformOfflineSave = result == ResultClassifier.Cancelled)
      } finally listener.close()
    }
  }

  object NoopBuildScanManager extends CommandHandler {
    override def start(): Unit = ()
    override def finish(result: Option[Throwable]): Unit = ()
    override def complete(result: CommandResult): Unit = ()
  }
}
