/*
 * Chooses the listener installer once: CommandProgressInstaller if the class sbt.ExecuteProgress2
 * can be loaded, otherwise LegacyCommandProgressInstaller. Both the class probe and the choice are
 * lazy and cached.
 */
package com.torronix.develocity.agent.sbt.internal

object ExecuteProgressDetector {

  def isExecuteProgressAvailable: Boolean = hasExecuteProgress

  def getStrategy: CommandProgressStrategy = strategy

  private lazy val hasExecuteProgress: Boolean = checkExecuteProgressClass
  private lazy val strategy: CommandProgressStrategy =
    if (isExecuteProgressAvailable) CommandProgressInstaller else LegacyCommandProgressInstaller

  private def checkExecuteProgressClass: Boolean = {
    try {
      Class.forName("sbt.ExecuteProgress2")
      true
    } catch {
      case _: ClassNotFoundException =>
        false
    }
  }
}
