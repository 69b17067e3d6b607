package com.torronix.develocity.agent.sbt.internal.buildscan

import java.util.concurrent.ExecutionException

import com.torronix.develocity.agent.sbt.internal.DevelocitySbtState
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
     * only when it counts as a failure against the state the command started from, and Successful
     * otherwise.
     */
    def classify(previousState: DevelocitySbtState, result: Either[Throwable, State]): CommandResult = {
      result.swap.toOption.map(isCancelled) match {
        case Some(true) => Cancelled
        case Some(false) => Failed
        case None => if (result.exists(previousState.fromState(_).isFailure)) Failed else Successful
      }
    }

    /**
     * Whether a failure of the current command would count as one: the state sbt moves to on a
     * failure (withoutFailureWall) is judged as classify judges a returned state.
     */
    def failureCounts(current: DevelocitySbtState): Boolean = {
      val failed = current.withoutFailureWall
      // In interactive mode a failure shows as the onFailure handler being consumed and its
      // commands queued as the next ones to run.
      if (current.interactive) {
        current.onFailure.isDefined && failed.onFailure.isEmpty && failed.remainingCommands == current.onFailure.toList
      } else {
        failed.isFailure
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
        case _ => false
      }
      case _ => false
    }
  }

  /**
   * Runs one build scan: the listener is subscribed to the bus while the commands run, and at the
   * end the scan is published, unless the commands were cancelled.
   */
  class BatchBuildScanManager(listener: BuildScanListener,
                              messageBus: SbtMessageBus) extends CommandHandler {
    private var subscription: AnyRef = _
    override def start(): Unit = {
      listener.send(BuildScanStart)
      subscription = messageBus.subscribe(listener)
      listener.beginSession()
      BuildEventListener.instance().register(this)
    }

    override def finish(maybeFailure: Option[Throwable]): Unit = {
      listener.send(CommandCompleted(maybeFailure))
    }

    override def complete(result: CommandResult): Unit = {
      if (BuildEventListener.instance().unregister(this)) {
        try {
          listener.send(BuildScanEnd(result == ResultClassifier.Failed))
          messageBus.unsubscribe(subscription)
          listener.markStarted()
          listener.endSession()
          // Only a cancelled command keeps the build scan from being published.
          listener.publishScan(cancelled = result == ResultClassifier.Cancelled)
        } finally listener.close()
      }
    }
  }

  object NoopBuildScanManager extends CommandHandler {
    override def start(): Unit = ()
    override def finish(result: Option[Throwable]): Unit = ()
    override def complete(result: CommandResult): Unit = ()
  }
}
