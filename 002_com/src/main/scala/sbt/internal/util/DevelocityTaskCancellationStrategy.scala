/*
 * Keeps sbt's signal-based cancelling and also records whether a cancel happened. When a run ends
 * after a cancel, it publishes BuildCancelled on the message bus. onTaskEngineFinish must get the
 * state that onTaskEngineStart returned.
 */
package sbt.internal.util

import com.torronix.develocity.agent.sbt.internal.ContextProvider
import com.torronix.develocity.agent.sbt.internal.listeners.BuildCancelled
import sbt.TaskCancellationStrategy
import sbt.RunningTaskEngine

class DevelocityTaskCancellationStrategy(contextAccess: ContextProvider) extends TaskCancellationStrategy {
  type State = CancelState

  def onTaskEngineStart(canceller: RunningTaskEngine): CancelState = {
    val cancelState = new CancelState()
    // The hook sets cancelled on the same CancelState that is returned, so onTaskEngineFinish can
    // see it.
    cancelState.registration = TaskCancellationStrategy.Signal.onTaskEngineStart(new CancelHookEngine(
      delegate = canceller,
      onCancel = () => cancelState.cancelled = true
    ))
    cancelState
  }

  def onTaskEngineFinish(state: CancelState): Unit = {
    // The signal registration is removed before the cancel is reported.
    TaskCancellationStrategy.Signal.onTaskEngineFinish(state.registration)
    if (state.cancelled) {
      contextAccess.context.getMessageBus.publish(BuildCancelled)
    }
  }

  override def toString: String = "DevelocityTaskCancellationStrategy"
}
