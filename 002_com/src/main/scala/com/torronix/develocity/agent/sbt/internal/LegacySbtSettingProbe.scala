package com.torronix.develocity.agent.sbt.internal

import sbt.Def.Setting
import sbt.Keys.progressReports
import sbt.{Extracted, SettingKey}

/**
 * The probe for sbt without sbt.ExecuteProgress2 (before 1.10): there is no command progress to register a listener
 * with, so it adds no settings and every build is supported.
 */
object LegacySbtSettingProbe extends SbtSettingProbe {

  override def getName: String = "sbt without command progress"

  override def getSettingKey: SettingKey[_] = progressReports

  override def initialize(contextAccess: ContextProvider): Seq[Setting[_]] = Nil

  override def matches(extracted: Extracted): Boolean = true
}
