/*
 * Registers sbt shutdown hooks: one runs ShutdownHandler.onShutdown, the other publishes SbtExit
 * on a plugin context's message bus.
 */
package sbt.internal.util

import com.torronix.develocity.agent.sbt.internal.PluginContext
import com.torronix.develocity.agent.sbt.internal.buildscan.ShutdownHandler
import com.torronix.develocity.agent.sbt.internal.listeners.SbtExit
import sbt.internal.ShutdownHooks

object ShutdownHookRegistrar {
  def registerShutdownHook(): Unit = {
    ShutdownHooks.add(() => ShutdownHandler.onShutdown())
  }

  def registerExitHook(ctx: PluginContext): Unit = {
    // A null context registers nothing.
    if (ctx != null) {
      ShutdownHooks.add(() => ctx.getMessageBus.publish(SbtExit))
    }
  }
}
