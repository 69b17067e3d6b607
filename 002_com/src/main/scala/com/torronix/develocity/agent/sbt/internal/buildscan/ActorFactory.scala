package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.develocity.agent.sbt.internal.{ContextProvider, SbtCompat}
import com.torronix.develocity.agent.sbt.internal.listeners.{BasicActor, SbtMessage}
import com.torronix.scan.plugin.internal.publish.state.PublishListener

object ActorFactory {

  /**
   * The scan manager for this sbt: the interactive shell gets a scan per command, other runs one
   * scan for all their commands. Command events (sbt.ExecuteProgress2) pick the command-aware
   * variants; without them the task engine's runs mark the commands. The publish listener is told
   * the address of every build scan published.
   */
  def create(contextAccess: ContextProvider, publishListener: PublishListener): BasicActor[SbtMessage] = {
    PublishListeners.register(publishListener)
    if (contextAccess.context.isSwitchEnabled)
      if (SbtCompat.executeProgressAvailable) new CommandAwareInteractiveBuildScanManager(contextAccess)
      else new InteractiveBuildScanManager(contextAccess)
    else
      if (SbtCompat.executeProgressAvailable) new CommandAwareBatchBuildScanManager(contextAccess)
      else new BatchBuildScanManager(contextAccess)
  }
}
