package com.torronix.develocity.meta.versions

import com.torronix.enterprise.version.buildagent.BuildAgentVersion

/** The sbt versions the plugin is made for. */
object ProductVersions {

  /** The oldest sbt that runs the plugin (sbt.compiler.EvalReporter, the marker DevelocityPlugin checks, is there). */
  val minSbtSupportedVersion: BuildAgentVersion = BuildAgentVersion.parse("1.6.0")

  /** sbt before this version lacks sbt.ExecuteProgress2 and Keys.commandProgress: the plugin context runs in legacy mode. */
  val LEGACY_SBT_THRESHOLD: BuildAgentVersion = BuildAgentVersion.parse("1.10.0")
}
