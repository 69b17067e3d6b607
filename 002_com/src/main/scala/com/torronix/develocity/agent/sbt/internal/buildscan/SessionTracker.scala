package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.develocity.agent.sbt.internal.AgentContext
import com.torronix.scan.plugin.internal.worker.Worker

/**
 * A build scan's session with the build agent information (the access keys kept in the storage
 * directory): read afresh for each build scan, so that a key provisioned since the last one is
 * used, and dropped once the scan's events are all handled.
 */
class SessionTracker(context: AgentContext) {

  @volatile private var active = false

  def begin(): Unit = {
    context.clearAgentSession()
    active = true
  }

  /** The session ends after the work already given to the worker. */
  def end(worker: Worker): Unit = if (active) {
    active = false
    worker.execute(() => context.clearAgentSession())
  }
}
