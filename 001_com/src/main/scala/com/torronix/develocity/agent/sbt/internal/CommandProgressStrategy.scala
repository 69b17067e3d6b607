/*
 * Contract for adding a command progress listener to the build and checking afterwards that it
 * survived.
 */
package com.torronix.develocity.agent.sbt.internal

import sbt.{Extracted, SettingKey}

trait CommandProgressStrategy extends CancelSettingsProvider {
  protected val warningMessage: String

  protected def getCommandProgressKey: SettingKey[_]

  def isRegistered(extracted: Extracted): Boolean
}
