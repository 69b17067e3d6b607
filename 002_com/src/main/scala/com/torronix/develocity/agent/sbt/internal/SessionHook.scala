package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.agent.sbt.internal.logging.XsbtiLoggerAdapter
import com.torronix.develocity.agent.sbt.internal.usage.DailyUsersReporter
import sbt.State

/**
 * Runs when sbt has loaded the build (the first load and each reload): the session is recorded
 * for the daily users report, which is sent in the background.
 */
final class SessionHook private () {

  def onStart(ctx: PluginContext, state: State): Unit =
    new DailyUsersReporter(new XsbtiLoggerAdapter(ctx.getLogger), state.baseDir.toPath, ctx).report()
}

object SessionHook {

  private val hook = new SessionHook()

  def instance(): SessionHook = hook
}
