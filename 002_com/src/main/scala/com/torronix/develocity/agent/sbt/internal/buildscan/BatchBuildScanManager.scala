package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.develocity.agent.sbt.internal.ContextProvider
import com.torronix.develocity.agent.sbt.internal.listeners.BasicActor
import com.torronix.develocity.agent.sbt.internal.listeners.BuildCancelled
import com.torronix.develocity.agent.sbt.internal.listeners.BuildScanEnd
import com.torronix.develocity.agent.sbt.internal.listeners.BuildScanStart
import com.torronix.develocity.agent.sbt.internal.listeners.PluginInitialized
import com.torronix.develocity.agent.sbt.internal.listeners.SbtExit
import com.torronix.develocity.agent.sbt.internal.listeners.SbtMessage
import com.torronix.develocity.agent.sbt.internal.listeners.TaskComplete
import com.torronix.develocity.agent.sbt.internal.listeners.TaskEngineStart
import com.torronix.develocity.agent.sbt.internal.buildscan.CommandHandler.ResultClassifier
import sbt.Inc

/**
 * For sbt without command events, outside the interactive shell: one scan covers the whole run of
 * sbt, from the plugin's initialization until sbt exits.
 */
class BatchBuildScanManager(contextAccess: ContextProvider)
  extends BasicActor[SbtMessage] {

  /**
   * This is set on PluginInitialized, and later events assume that message came first.
   */
  private var _delegate: BuildScanListener = _
  private var _subscription: AnyRef = _
  /**
   * This is volatile so a cancellation written on one thread is seen when the exit path reads it.
   */
  @volatile private var _cancelled: Boolean = false
  private var _failed: Boolean = _
  private var _trackFailures: Boolean = _

  /** Handles an sbt lifecycle message */
  def handleEvent(event: SbtMessage): Unit = {
    event match {
      case PluginInitialized =>
        // The listener is subscribed only after BuildScanStart has been sent to it.
        _delegate = ScanManagerFactory.newListener(CommandPolicy.getTrackableCommands(contextAccess.context), contextAccess, isCommandAware = false)
        _delegate.send(BuildScanStart)
        _subscription = contextAccess.context.getMessageBus.subscribe(_delegate)
        _delegate.beginSession()

      case _: TaskEngineStart =>
        _failed = false // reset
        // Only track failures if a failed result of the current command is classified as a failure.
        _trackFailures = ResultClassifier.failureCounts(contextAccess.context.getCurrentState)

      case BuildCancelled =>
        _cancelled = true

      // Only Inc (failed) task results count, and only while _trackFailures holds for the current
      // command.
      case TaskComplete(_, Inc(_)) if _trackFailures =>
        _failed = true

      case SbtExit if _delegate != null =>
        // close runs even if sending the end event or publishing throws.
        try {
          _delegate.send(BuildScanEnd(_failed))
          // Later messages (e.g. the command that is still finishing) must not reach the stopped listener.
          contextAccess.context.getMessageBus.unsubscribe(_subscription)
          _delegate.markStarted()
          _delegate.endSession()
          _delegate.publishScan(_cancelled)
        } finally {
          _delegate.close()
          _delegate = null
        }

      case _ =>
      // ignore
    }
  }

  override def toString: String = "BatchBuildScanManager"

  override def receive(msg: SbtMessage): Unit = handleEvent(msg)

}
