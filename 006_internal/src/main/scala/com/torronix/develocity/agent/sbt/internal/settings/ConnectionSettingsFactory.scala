/*
 * Builds ConnectionSettings from a Develocity configuration by applying, in turn, a User-Agent
 * header, the server address, any proxies, the untrusted-server flag, the project id and the
 * access key. Options that are absent are simply not applied.
 */
package com.torronix.develocity.agent.sbt.internal.settings

import com.torronix.develocity.agent.sbt.api.configuration.{DevelocityConfiguration, ProjectId}
import com.torronix.scan.agent.core.connection.{DevelocityProjectId, HttpHeader, HttpHeaders, ServerLocation}
import com.torronix.scan.plugin.internal.network.connection.ConnectionSettings

object ConnectionSettingsFactory {

  def createConnectionSettings(develocityConfiguration: DevelocityConfiguration,
                               userAgent: Option[String] = None): ConnectionSettings = {

    // The given user agent is ignored when the corresponding system property is set.
    val connectionSettings = ConnectionSettings.create {
      // For example, Some("x") with the property unset yields a "User-Agent: x" header, while with
      // the property set it yields no headers.
      userAgent.filterNot(_ => sys.props.contains(PropertyKeys.userAgentProperty))
        .map(ua => HttpHeaders.of(HttpHeader.of("User-Agent", ua)))
        .getOrElse(HttpHeaders.empty())
    }
    val server = develocityConfiguration.server
    // Only the server part of the parsed location is kept as the address.
    server.url.foreach(address => connectionSettings.serverAddress(ServerLocation.parse(address.toURI).server))
    val list = ProxySettings.proxies()
    // An empty proxy list leaves the settings' own proxy default untouched.
    if (list.size() > 0) {
      connectionSettings.proxies(list)
    }
    connectionSettings.allowUntrusted(server.allowUntrusted)
    connectionSettings.projectId(toProjectIdentifier(develocityConfiguration.projectId))
    server.accessKey.foreach(accessKey => connectionSettings.accessKey(accessKey))
    connectionSettings
  }

  /**
   * Anonymous maps to ANONYMOUS, and a named project maps to a named id built from its identifier.
   */
  private def toProjectIdentifier(projectId: ProjectId): DevelocityProjectId = projectId match {
    case ProjectId.Anonymous => DevelocityProjectId.ANONYMOUS
    case x: ProjectId.NamedProject => DevelocityProjectId.named(x.identifier)
  }
}
