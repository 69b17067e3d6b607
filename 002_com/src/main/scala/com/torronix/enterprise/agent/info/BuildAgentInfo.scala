package com.torronix.enterprise.agent.info

import java.io.File
import java.net.URL
import java.util.Optional

import com.torronix.enterprise.agent.storage.AgentStorage

/**
 * What this build agent knows about its servers: the access keys stored for them. A key given in
 * the configuration wins over a stored one; stored keys are found by the server's host name.
 */
final class BuildAgentInfo private (storedKeys: Map[String, String]) {

  def resolveAccessKey(server: URL, configured: String): Optional[String] =
    Option(configured).map(_.trim).filter(_.nonEmpty)
      .orElse(storedKeys.get(server.getHost.toLowerCase))
      .fold(Optional.empty[String]())(Optional.of(_))
}

object BuildAgentInfo {
  /** An agent without stored keys, used before the plugin is initialized. */
  val INSTANCE: BuildAgentInfo = new BuildAgentInfo(Map.empty)

  private[info] def apply(keys: Map[String, String]): BuildAgentInfo = new BuildAgentInfo(keys)
}

object BuildAgentInfos {

  final class Resolved private[BuildAgentInfos] (info: BuildAgentInfo) {
    def agentInfo(): BuildAgentInfo = info
  }

  def defaultSettings(): AgentStorage.Layout = AgentStorage.defaults()

  def fromDirectory(directory: File): File = directory

  def resolve(layout: AgentStorage.Layout, directory: File): Resolved =
    new Resolved(BuildAgentInfo(AgentStorage.open(layout, directory).accessKeys))
}
