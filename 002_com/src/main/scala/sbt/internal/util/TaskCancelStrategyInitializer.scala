/*
 * Contributes a taskCancelStrategy setting that, for each state, first updates the plugin
 * context's current state and then picks a strategy.
 */
package sbt.internal.util

import com.torronix.develocity.agent.sbt.internal.{ContextProvider, SettingsContributor}
import sbt.{Def, State, TaskCancellationStrategy}
import sbt.Keys.{cancelable, taskCancelStrategy}

object TaskCancelStrategyInitializer extends SettingsContributor {
  override def initialize(contextAccess: ContextProvider): Seq[Def.Setting[_]] = Seq(
    taskCancelStrategy := {
      // cancelable is read once when the setting is evaluated, and the returned function reuses
      // that value; when it is false, sbt's Null strategy is used.
      val enabled = cancelable.value
      (state: State) => {
        contextAccess.context.setCurrentState(contextAccess.context.getCurrentState.fromState(state))

        if (enabled) {
          new DevelocityTaskCancellationStrategy(contextAccess)
        }
        else {
          TaskCancellationStrategy.Null
        }
      }
    }
  )
}
