package sbt.internal.util

import com.torronix.develocity.agent.sbt.internal.{CancelSettingsProvider, ContextAccess}
import sbt.TaskCancellationStrategy
import sbt.Keys.{cancelable, taskCancelStrategy}

/**
 * Sets the task cancellation strategy to [[DevelocityTaskCancellationStrategy]] when tasks are cancelable,
 * and hands the current state to the context.
 */
object TaskCancelStrategyInitializer extends CancelSettingsProvider {
  override def initialize(contextAccess: ContextAccess) = {
    Seq(taskCancelStrategy := { (state: sbt.State) =>
      // Runs on every strategy lookup, so the context gets the latest state even when tasks are
      // not cancelable.
      contextAccess.context.foreach(_.setCurrentState(state))
      if (cancelable.value) new DevelocityTaskCancellationStrategy(contextAccess) else TaskCancellationStrategy.Null
    })
  }
}
