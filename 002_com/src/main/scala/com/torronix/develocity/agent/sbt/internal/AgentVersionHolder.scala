/*
 * Exposes the fixed sbt version threshold below which the plugin context turns on legacy mode.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.meta.versions.ProductVersions
import com.torronix.enterprise.version.buildagent.BuildAgentVersion

object AgentVersionHolder {
  private val toolVersion = ProductVersions.LEGACY_SBT_THRESHOLD

  def getToolVersion: BuildAgentVersion = toolVersion
}
