/*
 * Exposes the lowest supported sbt version, taken from SbtVersions.MINIMUM, which
 * SbtContext.isEnabled compares against.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.compat.versions.SbtVersions
import com.torronix.enterprise.version.buildagent.Version

object MinimumSbtVersion {

  private val minimumVersion: Version = SbtVersions.MINIMUM

  final def getMinimumVersion: Version = minimumVersion

}
