package com.torronix.develocity.agent.sbt.internal.settings

import com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration
import com.torronix.develocity.agent.sbt.internal.config.ConnectionSettingsFactory
import com.torronix.enterprise.agent.info.{BuildAgentInfo, BuildAgentInfos}
import com.torronix.scan.agent.common.server.ServerAddress
import com.torronix.scan.plugin.internal.publish.state.PublishConfig

object PublishConfigFactory {

  /**
   * Build scans go to the configured server, else to the default one. The access keys stored in
   * the configured storage directory come with it.
   */
  def create(configuration: DevelocityConfiguration, defaultServer: Option[ServerAddress]): PublishConfig = {
    val settings = ConnectionSettingsFactory.createConnectionSettings(configuration, ConnectionSettingsFactory.defaultUserAgent)
    val server = if (settings.address.isEmpty()) defaultServer.getOrElse(ServerAddress.empty) else settings.address
    settings.serverAddress(server)
    val agentInfo = configuration.storageDirectory.fold(BuildAgentInfo.INSTANCE) { directory =>
      BuildAgentInfos.resolve(BuildAgentInfos.defaultSettings(), BuildAgentInfos.fromDirectory(directory)).agentInfo()
    }
    PublishConfig(server, settings, agentInfo)
  }
}
