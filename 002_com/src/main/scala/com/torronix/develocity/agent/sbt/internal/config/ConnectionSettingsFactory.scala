/*
 * Builds ConnectionSettings for reaching the server from the plugin configuration and JVM system
 * properties. createConnectionSettings first creates the settings with an optional User-Agent
 * header. It then fills in, in turn, the server address, proxies read from system properties, the
 * untrusted-server flag, the project identifier and the access key. Each step mutates that same
 * settings object before it is returned.
 */
package com.torronix.develocity.agent.sbt.internal.config

import java.net.URL
import com.torronix.develocity.agent.sbt.api.configuration.{DevelocityConfiguration, ProjectId, Server}
import com.torronix.scan.agent.common.http.{HttpHeader, HttpHeaders, ProjectIdentifier}
import com.torronix.scan.agent.common.server.ServerAddress
import com.torronix.scan.plugin.internal.network.connection.ConnectionSettings

object ConnectionSettingsFactory {

  /**
   * With None, createConnectionSettings takes the HttpHeaders.empty() path instead of adding a
   * User-Agent header.
   */
  def defaultUserAgent: Option[String] = None

  def createConnectionSettings(develocityConfiguration: DevelocityConfiguration, userAgent: Option[String]): ConnectionSettings = {
    // The given user agent is dropped when one is set through a system property
    val connectionSettings = ConnectionSettings.create(
      userAgent.filterNot(hasSystemProperty)
        .map { ua => HttpHeaders.of(HttpHeader.of("User-Agent", ua)) }
        .getOrElse(HttpHeaders.empty())
    )
    val server: Server = develocityConfiguration.server
    // With no URL configured the server address stays unset; otherwise the URL's string form is
    // parsed into a ServerAddress.
    server.url.foreach(url => applyServerUrl(connectionSettings, url))
    val systemProperties = PropertyCollector.listSystemProperties(PropertyCollector.acceptAllFilter)
    // Proxies are applied only when at least one proxy setting was found among the system
    // properties.
    if (systemProperties.size > 0) {
      connectionSettings.proxies(systemProperties)
    }
    connectionSettings.allowUntrusted(server.allowUntrusted)
    connectionSettings.projectId(toProjectIdentifier(develocityConfiguration.projectId))
    // With no access key, none is set on the settings.
    server.accessKey.foreach(accessKey => applyAccessKey(connectionSettings, accessKey))
    connectionSettings
  }

  /**
   * Anonymous maps to the anonymous identifier, and a named project passes its identifier string
   * through.
   */
  private def toProjectIdentifier(projectId: ProjectId): ProjectIdentifier = {
    projectId match {
      case ProjectId.Anonymous => ProjectIdentifier.anonymous
      case p: ProjectId.NamedProject => ProjectIdentifier.of(p.identifier)
    }
  }

  /**
   * The result depends only on whether the user-agent property key is present in sys.props, not on
   * the value passed in.
   */
  private def hasSystemProperty(x: String): Boolean = {
    sys.props.contains(DevelocitySettings.userAgent)
  }

  private def applyServerUrl(connectionSettings: ConnectionSettings, address: URL): Unit = {
    connectionSettings.serverAddress(ServerAddress.fromString(address.toString))
  }

  private def applyAccessKey(connectionSettings: ConnectionSettings, accessKey: String): Unit = {
    connectionSettings.accessKey(accessKey)
  }
}
