package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.develocity.agent.sbt.internal.SbtContext
import com.torronix.develocity.agent.sbt.internal.listeners.BasicActor
import com.torronix.develocity.agent.sbt.internal.listeners.BuildCancelled
import com.torronix.develocity.agent.sbt.internal.listeners.BuildReloaded
import com.torronix.develocity.agent.sbt.internal.listeners.BuildScanEnd
import com.torronix.develocity.agent.sbt.internal.listeners.BuildScanStart
import com.torronix.develocity.agent.sbt.internal.listeners.PluginInitialized
import com.torronix.develocity.agent.sbt.internal.listeners.SbtExit
import com.torronix.develocity.agent.sbt.internal.listeners.SbtMessage
import com.torronix.develocity.agent.sbt.internal.listeners.TaskComplete
import com.torronix.develocity.agent.sbt.internal.listeners.TaskEngineStart
import com.torronix.develocity.agent.sbt.internal.listeners.TaskEngineStop
import com.torronix.develocity.agent.sbt.internal.buildscan.CommandHandler.ResultClassifier
import sbt.Inc

class BatchBuildScanManager(private var _sbtContext: SbtContext)
  extends BasicActor {

  /**
   * This is set on PluginInitialized, and later events assume that message came first.
   */
  private var _delegate: BuildScanListener = _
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
        // The listener starts disabled. It is subscribed only after BuildScanStart has been sent
        // to it.
        _delegate = new BuildScanListener(CommandPolicy.getTrackableCommands(_sbtContext), enabled = false, _sbtContext)
        _delegate.send(BuildScanStart)
        _sbtContext.getMessageBus.subscribe(_delegate)

      case BuildReloaded(newCtx) =>
        _sbtContext = newCtx

      case _: TaskEngineStart =>
        _failed = false // reset
        // Only track failures if a failed result of the current command is classified as a failure.
        _trackFailures = ResultClassifier.classify(_sbtContext.getCurrentState, Right(_sbtContext.getCurrentState.fail)) == ResultClassifier.Failed
        _delegate.onStart()

      case _: TaskEngineStop =>
        _delegate.onStop()

      case BuildCancelled =>
        _cancelled = true

      // Only Inc (failed) task results count, and only while _trackFailures holds for the current
      // command.
      case TaskComplete(_, Inc(_), _) if _trackFailures =>
        _failed = true

      case SbtExit =>
        // close runs even if sending the end event or waiting for completion throws.
        try {
          _delegate.send(BuildScanEnd(_failed))
          _delegate.awaitCompletion(_cancelled)
        } finally {
          _delegate.close()
        }

      case _ =>
      // ignore
    }
  }

  override def toString: String = "BatchBuildScanManager"

  /**
   * Every message is cast to SbtMessage, so any other type fails here.
   */
  override def receive(msg: Any): Unit = handleEvent(msg.asInstanceOf[SbtMessage])

}
