/*
 * Holds the server address, proxies, trust flag, project id and access key, which the
 * configuration sets one call at a time and any thread can read.
 */
package com.torronix.scan.plugin.internal.network.connection

import java.util

import com.torronix.scan.agent.common.http.proxy.ProxySettings
import com.torronix.scan.agent.common.http.{HttpHeaders, ProjectIdentifier}
import com.torronix.scan.agent.common.server.{AgentMetrics, ServerAddress}
import com.torronix.scan.plugin.internal.connection.usage.UserCount.UserCountKind

import scala.collection.JavaConverters._

/** How to reach the Develocity server: filled step by step by the plugin's configuration. */
final class ConnectionSettings private (val headers: HttpHeaders) {

  /**
   * Each setter swaps in a whole new value, so volatile is enough for readers to see the latest
   * one.
   */
  @volatile private var server: ServerAddress = ServerAddress.empty
  @volatile private var proxyItems: List[ProxySettings] = Nil
  @volatile private var untrusted: Boolean = false
  @volatile private var project: ProjectIdentifier = ProjectIdentifier.anonymous
  @volatile private var key: Option[String] = None

  def serverAddress(address: ServerAddress): Unit = server = address

  /**
   * Copies the Java list, so later changes to that list are not seen here.
   */
  def proxies(list: util.List[ProxySettings]): Unit = proxyItems = list.asScala.toList

  def allowUntrusted(allow: Boolean): Unit = untrusted = allow

  def projectId(id: ProjectIdentifier): Unit = project = id

  /**
   * The key is trimmed, and a blank or null key gives none. For example, "  k1 " keeps "k1", while
   * "   " keeps nothing.
   */
  def accessKey(accessKey: String): Unit = key = Option(accessKey).map(_.trim).filter(_.nonEmpty)

  def address: ServerAddress = server

  def proxyList: List[ProxySettings] = proxyItems

  def isAllowUntrusted: Boolean = untrusted

  def projectIdentifier: ProjectIdentifier = project

  /** The access key given in the configuration, if any. */
  def configuredAccessKey: Option[String] = key

  def forUsage(kind: UserCountKind): AgentMetrics = AgentMetrics(server, this, kind)
}

object ConnectionSettings {
  def create(headers: HttpHeaders): ConnectionSettings = new ConnectionSettings(headers)
}
