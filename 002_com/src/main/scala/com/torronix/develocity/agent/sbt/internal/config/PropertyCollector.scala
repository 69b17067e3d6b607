/*
 * Reads proxy settings from JVM system properties via System.getProperty, keeping those the
 * predicate accepts; acceptAllFilter keeps every entry.
 */
package com.torronix.develocity.agent.sbt.internal.config

import java.util

import com.torronix.scan.agent.common.http.proxy.ProxySettings

object PropertyCollector {

  def listSystemProperties(filter: ProxySettings => Boolean): util.List[ProxySettings] =
    ProxySettings.fromSystemProperties(name => System.getProperty(name), p => filter(p))

  def acceptAllFilter: ProxySettings => Boolean =
    _ => true

}
