/*
 * Registers sbt shutdown hooks that publish SbtExit on the context's message bus or shut down the
 * build agent.
 */
package sbt.internal.util

import com.torronix.develocity.agent.sbt.internal.SbtContext
import com.torronix.develocity.agent.sbt.internal.listeners.SbtExit
import com.torronix.develocity.agent.sbt.internal.lifecycle.BuildAgentShutdown
import sbt.internal.ShutdownHooks

object ShutdownHookRegistrar {
  def registerExitPublisher(ctx: SbtContext): Unit = {
    // A null context registers no exit hook at all.
    if (ctx != null) {
      ShutdownHooks.add(() => ctx.getMessageBus.publish(SbtExit))
    }
  }

  def registerShutdownHook(): Unit = {
    ShutdownHooks.add(() => BuildAgentShutdown.shutdown())
  }
}
