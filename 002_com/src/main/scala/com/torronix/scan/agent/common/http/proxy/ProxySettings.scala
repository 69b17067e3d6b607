package com.torronix.scan.agent.common.http.proxy

import java.net.{InetSocketAddress, Proxy}
import java.util

/**
 * A proxy given by the standard JVM properties of one scheme (http.proxyHost, https.proxyHost, ...).
 * nonProxyHosts holds the '|'-separated patterns of http.nonProxyHosts, '*' matching any text.
 */
final case class ProxySettings(scheme: String, host: String, port: Int, username: Option[String], password: Option[String], nonProxyHosts: List[String]) {

  def isAuthenticated: Boolean = username.isDefined && password.isDefined

  def appliesTo(targetScheme: String, targetHost: String): Boolean =
    targetScheme.equalsIgnoreCase(scheme) && !nonProxyHosts.exists(p => targetHost.toLowerCase.matches(p.toLowerCase.split("\\*", -1).map(java.util.regex.Pattern.quote).mkString(".*")))

  def toProxy: Proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port))
}

object ProxySettings {

  /** Reads the proxies of the http and https schemes through `property` and keeps those `filter` accepts. */
  def fromSystemProperties(property: String => String, filter: ProxySettings => Boolean): util.List[ProxySettings] = {
    val nonProxyHosts = Option(property("http.nonProxyHosts")).toList.flatMap(_.split('|')).map(_.trim).filter(_.nonEmpty)
    val result = new util.ArrayList[ProxySettings]()
    for (scheme <- List("http", "https"); host <- Option(property(s"$scheme.proxyHost")).map(_.trim).filter(_.nonEmpty)) {
      val port = Option(property(s"$scheme.proxyPort")).map(_.trim.toInt).getOrElse(if (scheme == "https") 443 else 80)
      val proxy = ProxySettings(scheme, host, port, Option(property(s"$scheme.proxyUser")), Option(property(s"$scheme.proxyPassword")), nonProxyHosts)
      if (filter(proxy)) result.add(proxy)
    }
    result
  }
}
