/*
 * Adds command-level events to the task progress listener: before and after each command it
 * publishes a message on the bus, under the same enabled check as task events.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import com.torronix.develocity.agent.sbt.internal.ContextProvider
import sbt.{ExecuteProgress2, State}

class DvCommandProgress(contextAccess: ContextProvider) extends DvTaskProgress(contextAccess) with ExecuteProgress2 {

  def beforeCommand(cmd: String, state: State): Unit ={
    if (enabled) {
      ctx.getMessageBus.publish(CommandProcessingStarting(cmd, state))
    }
  }
  def afterCommand(cmd: String, result: Either[Throwable, State]): Unit = {
    if (enabled) {
      ctx.getMessageBus.publish(CommandExecutionFinished(cmd, result))
    }
  }
}
