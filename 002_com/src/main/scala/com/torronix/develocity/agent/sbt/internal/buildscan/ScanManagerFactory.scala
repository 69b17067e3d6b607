/*
 * Chooses the handler for a new scan: a do-nothing handler when any command is a
 * continuous-execution one, otherwise a batch manager whose listener uses the system clock and the
 * context's message bus.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.develocity.agent.sbt.internal.ContextProvider
import com.torronix.scan.plugin.internal.events.time.Clock
import sbt.BasicCommandStrings.ContinuousExecutePrefix

private object ScanManagerFactory {

  def create(commands: List[String], contextAccess: ContextProvider, isCommandAware: Boolean): CommandHandler = {
    if (commands.exists(isContinuousCommand)) {
      CommandHandler.NoopBuildScanManager
    } else {
      createWithListener(newListener(commands, contextAccess, isCommandAware), contextAccess)
    }
  }

  def newListener(commands: List[String], contextAccess: ContextProvider, isCommandAware: Boolean): BuildScanListener =
    new BuildScanListener(commands, isCommandAware, contextAccess, Clock.system())

  def createWithListener(listener: BuildScanListener, contextAccess: ContextProvider): CommandHandler = {
    new CommandHandler.BatchBuildScanManager(listener, contextAccess.context.getMessageBus)
  }

  /**
   * A substring match, so the prefix anywhere in a command line, not just at its start, disables
   * the scan.
   */
  private def isContinuousCommand(command: String): Boolean = command.contains(ContinuousExecutePrefix)
}
