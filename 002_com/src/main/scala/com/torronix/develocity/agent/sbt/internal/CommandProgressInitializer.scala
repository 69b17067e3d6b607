/*
 * Registers a DvCommandProgress listener on sbt's commandProgress setting and lets the agent check
 * later that it is still there. initialize appends the listener. matches looks for an instance of
 * that class in the Global-scoped value. getName returns the warning text rather than a short
 * name.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.agent.sbt.internal.listeners.DvCommandProgress
import sbt.Def.Setting
import sbt.Keys._
import sbt.{Extracted, Global, SettingKey, sbtSlashSyntaxRichScope}

import scala.collection.Seq

object CommandProgressInitializer extends SbtSettingProbe {

  override def getName: String = warning
  override def getSettingKey: SettingKey[_] = commandProgress

  override def initialize(contextAccess: ContextProvider): Seq[Setting[_]] = {
    // appended rather than assigned, so listeners registered by the build stay in place
    Seq(
      commandProgress += new DvCommandProgress(contextAccess))
  }

  /**
   * Only the Global scope is inspected. An empty list, or one a plain assignment in the build left
   * without this listener, makes exists return false.
   */
  override def matches(extracted: Extracted): Boolean = {
    extracted.get(Global / commandProgress).exists(_.isInstanceOf[DvCommandProgress])
  }

  private val warning: String =
    """Couldn't find Develocity command progress listener in the list of registered listeners. Events won't be reported.
      |
      |Check that commandProgress is not directly assigned to in your build. You can append your listener with += instead.
      |""".stripMargin
}
