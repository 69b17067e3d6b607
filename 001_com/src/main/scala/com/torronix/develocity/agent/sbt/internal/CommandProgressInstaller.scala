/*
 * Installs the Develocity listener by appending a DvCommandProgress to sbt's commandProgress
 * setting. After loading, it reports whether such a listener is still present among the globally
 * registered ones.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.agent.sbt.internal.listeners.DvCommandProgress
import sbt._
import sbt.Keys.commandProgress

object CommandProgressInstaller extends CommandProgressStrategy {

  protected val warningMessage: String =
    """Couldn't find Develocity command progress listener in the list of registered listeners. Events won't be reported.
      |
      |Check that commandProgress is not directly assigned to in your build. You can append your listener with += instead.
      |""".stripMargin

  override protected def getCommandProgressKey: SettingKey[_] = commandProgress

  /**
   * `+=` keeps listeners the build already registered; a later direct `:=` in the build would drop
   * this one.
   */
  override def initializeSettings(contextAccess: ContextAccess): Seq[Def.Setting[_]] = Seq(
    commandProgress += new DvCommandProgress(contextAccess)
  )

  override def isRegistered(extracted: Extracted): Boolean = {
    import extracted._
    // An empty listener list gives false.
    get(Global / commandProgress).exists(_.isInstanceOf[DvCommandProgress])
  }
}
