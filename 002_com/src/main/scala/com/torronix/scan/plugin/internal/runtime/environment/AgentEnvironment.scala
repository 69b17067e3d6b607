package com.torronix.scan.plugin.internal.runtime.environment

import com.torronix.enterprise.version.buildagent.{BuildAgent, BuildAgentVersion}
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion

/** Which agent produces build scans and access key requests: the build tool and this plugin's version. */
final case class AgentEnvironment(tool: BuildAgent, agentVersion: BuildAgentVersion) {
  def describe: String = s"${tool.shortName}/${agentVersion.asString()}"
}

object AgentEnvironment {
  def forTool(tool: BuildAgent): AgentEnvironment = AgentEnvironment(tool, CurrentBuildAgentVersion.get())
}
