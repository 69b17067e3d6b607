package com.torronix.scan.plugin.internal.agent.types

import com.torronix.enterprise.version.buildagent.BuildAgent

/** The kind of agent a plugin context belongs to. */
final case class AgentType(agent: BuildAgent)

object AgentType {
  def create(agent: BuildAgent): AgentType = AgentType(agent)
}
