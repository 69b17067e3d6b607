package com.torronix.develocity.agent.sbt.internal.pkge

import com.torronix.develocity.agent.sbt.internal.SbtContext
import sbt.BasicCommandStrings.ContinuousExecutePrefix

private object ScanManagerFactory {

  def create(commands: List[String], ctx: SbtContext): CommandHandler = {
    // One command with the continuous-execution prefix is enough to skip the scan for the whole
    // command list.
    if (commands.exists(isContinuousCommand)) {
      CommandHandler.NoopBuildScanManager
    } else {
      val listener = new BuildScanListener(commands, captureTaskInputFiles = true, ctx)
      createWithListener(listener, ctx)
    }
  }

  def createWithListener(listener: BuildScanListener, ctx: SbtContext): CommandHandler = {
    new CommandHandler.BatchBuildScanManager(listener, ctx.getMessageBus)
  }

  /**
   * This is a substring match, so the prefix counts anywhere in the command line.
   */
  private def isContinuousCommand(command: String): Boolean = command.contains(ContinuousExecutePrefix)
}
