package com.torronix.scan.agent.common.server

import java.net.{URI, URL}

import com.torronix.scan.agent.common.http.RequestAddress
import com.torronix.scan.plugin.internal.connection.usage.UserCount.UserCountKind
import com.torronix.scan.plugin.internal.network.connection.ConnectionSettings

/** The address of a Develocity server, or none when no server is configured. */
final class ServerAddress private (address: Option[URI]) {

  def isEmpty(): Boolean = address.isEmpty

  def url(): URL = uri.toURL

  def uri: URI = address.getOrElse(throw new IllegalStateException("No Develocity server is configured"))

  /** An address below the server; an absolute path such as "/cache/" replaces the server's path. */
  def resolve(path: String): RequestAddress = RequestAddress(uri.resolve(path))

  def host: String = uri.getHost

  override def equals(o: Any): Boolean = o match {
    case s: ServerAddress => s.toString == toString
    case _ => false
  }

  override def hashCode: Int = toString.hashCode

  override def toString: String = address.fold("")(_.toString)
}

object ServerAddress {
  val empty: ServerAddress = new ServerAddress(None)

  /** The server part of an address: user info, query and fragment dropped, a path kept with a trailing slash. */
  def fromString(address: String): ServerAddress = {
    val uri = URI.create(address.trim)
    require(uri.getScheme == "http" || uri.getScheme == "https", s"The server address must be an http(s) address: $address")
    val path = Option(uri.getPath).filter(_.nonEmpty).map(p => if (p.endsWith("/")) p else p + "/").getOrElse("/")
    new ServerAddress(Some(new URI(uri.getScheme, null, uri.getHost, uri.getPort, path, null, null)))
  }
}

/** The connection settings of one kind of use (build cache, build scans, ...) of a server. */
final case class AgentMetrics(address: ServerAddress, settings: ConnectionSettings, usage: UserCountKind)
