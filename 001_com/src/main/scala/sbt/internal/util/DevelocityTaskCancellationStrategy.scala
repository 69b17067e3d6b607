/*
 * Wraps sbt's signal-based cancellation strategy so that a cancelled task engine can be reported
 * on the message bus. On start it builds a TaskEngineState and passes Signal a
 * CancellableTaskEngine with a callback that marks that state cancelled. On finish it hands Signal
 * back its own start result, then checks the flag.
 */
package sbt.internal.util

import com.torronix.develocity.agent.sbt.internal.{SbtContext, ContextAccess}
import com.torronix.develocity.agent.sbt.internal.listeners.BuildCancelled
import sbt.TaskCancellationStrategy.Signal
import sbt.{RunningTaskEngine, TaskCancellationStrategy}

/**
 * A task cancellation strategy that delegates to sbt's signal strategy and publishes
 * [[BuildCancelled]] when the task engine was cancelled.
 */
class DevelocityTaskCancellationStrategy(contextAccess: ContextAccess) extends TaskCancellationStrategy {
  type State = TaskEngineState

  private val signal = Signal

  private def getSignal = signal

  private def getContext: Option[SbtContext] = contextAccess.context

  override def onTaskEngineStart(canceller: RunningTaskEngine): State = {
    val state = new TaskEngineState

    // Signal's start result is kept in the state so that onTaskEngineFinish can return that exact
    // value to Signal.
    state.setStartResult(getSignal.onTaskEngineStart(new CancellableTaskEngine(canceller, () => state.setCancelled(true))))

    state
  }

  override def onTaskEngineFinish(state: State): Unit = {
    getSignal.onTaskEngineFinish(state.getStartResult)

    // With no context available, the cancellation is dropped without publishing.
    if (state.isCancelled) {
      getContext.foreach(_.getMessageBus.publish(BuildCancelled))
    }
  }

  override def toString(): String = {
    "DevelocityTaskCancellationStrategy"
  }
}
