package com.torronix.develocity.agent.sbt.internal.config

import java.net.URL
import com.torronix.develocity.agent.sbt.api.configuration.{DevelocityConfiguration, ProjectId, Server}
import com.torronix.scan.agent.pkga.pkgb.{b => RequestAddress, e => ProjectIdentifier, g => HttpHeader, h => HttpHeaders}
import com.torronix.scan.plugin.internal.pkgk.pkgc.{b => ConnectionSettings}

object ConnectionSettingsFactory {

  /**
   * With None, createConnectionSettings takes the HttpHeaders.b() path instead of adding a
   * User-Agent header.
   */
  def defaultUserAgent: Option[String] = None

  /**
   * Settings are applied in a fixed order: headers, server URL, collected system properties, the
   * untrusted flag, project id, then access key.
   */
  def createConnectionSettings(develocityConfiguration: DevelocityConfiguration, userAgent: Option[String]): ConnectionSettings = {
    // The given user agent is dropped when one is set through a system property
    val connectionSettings = ConnectionSettings.a(
      userAgent.filterNot(hasSystemProperty)
        .map { ua => HttpHeaders.a(HttpHeader.b("User-Agent", ua)) }
        .getOrElse(HttpHeaders.b())
    )
    val server: Server = develocityConfiguration.server
    // With no configured URL, this step is skipped entirely.
    server.url.foreach(url => applyServerUrl(connectionSettings, url))
    val systemProperties = PropertyCollector.listSystemProperties(PropertyCollector.acceptAllFilter)
    // An empty list is never handed on.
    if (systemProperties.size > 0) {
      connectionSettings.a(systemProperties)
    }
    connectionSettings.a(server.allowUntrusted)
    connectionSettings.a(toProjectIdentifier(develocityConfiguration.projectId))
    server.accessKey.foreach(accessKey => applyAccessKey(connectionSettings, accessKey))
    connectionSettings
  }

  /**
   * Anonymous projects carry no identifier; named projects pass p.identifier through.
   */
  private def toProjectIdentifier(projectId: ProjectId): ProjectIdentifier = {
    projectId match {
      case ProjectId.Anonymous => ProjectIdentifier.a
      case p: ProjectId.NamedProject => ProjectIdentifier.a(p.identifier)
    }
  }

  private def hasSystemProperty(x: String): Boolean = {
    // The result depends only on whether the user-agent property key is present, never on the
    // value passed in.
    sys.props.contains(DevelocitySettings.getUserAgent)
  }

  private def applyServerUrl(connectionSettings: ConnectionSettings, address: URL): Unit = {
    connectionSettings.a(RequestAddress.a(address.toURI).a)
  }

  private def applyAccessKey(connectionSettings: ConnectionSettings, accessKey: String): Unit = {
    connectionSettings.a(accessKey)
  }
}
