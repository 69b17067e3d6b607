package com.torronix.develocity.agent.sbt.internal

import sbt.{Extracted, SettingKey}

/**
 * Extends [[SettingsContributor]] to identify the specific [[SettingKey]] used to contribute the settings,
 * and to allow testing whether an [[Extracted]] context is supported.
 */
trait SbtSettingProbe extends SettingsContributor {

  def getName: String

  def getSettingKey: SettingKey[?]

  /**
   * Tests whether this probe supports the given Extracted context.
   */
  def matches(extracted: Extracted): Boolean

}
