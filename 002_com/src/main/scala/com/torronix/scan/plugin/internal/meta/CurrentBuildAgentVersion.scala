/*
 * Reads the plugin's version once from a properties resource, and hands out agent names.
 */
package com.torronix.scan.plugin.internal.meta

import java.util.Properties

import com.torronix.enterprise.version.buildagent.{BuildAgent, BuildAgentVersion}

/** The version of this plugin, from version.properties beside this class (filled in by the build). */
object CurrentBuildAgentVersion {

  /**
   * Loaded on the first get, relative to this class's package. A missing resource throws
   * IllegalStateException, and the stream is closed even when loading fails.
   */
  private lazy val version: BuildAgentVersion = {
    val in = getClass.getResourceAsStream("version.properties")
    if (in == null) throw new IllegalStateException("The plugin's version.properties resource is missing")
    val properties = new Properties()
    try properties.load(in) finally in.close()
    BuildAgentVersion.parse(properties.getProperty("version"))
  }

  def get(): BuildAgentVersion = version
}

object BuildAgentMetadata {
  def displayName(agent: BuildAgent): String = agent.displayName

  def shortName(agent: BuildAgent): String = agent.shortName
}
