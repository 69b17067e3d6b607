/*
 * Supplies the Gradle cache lock listener with addresses: a wildcard address to bind to and a
 * single address to communicate on.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import java.net.InetAddress.getByName
import java.net.{InetAddress, InetSocketAddress, UnknownHostException}
import java.util.Collections.singleton

import org.gradle.cache.internal.locklistener.InetAddressProvider

object LocalAddressProvider extends InetAddressProvider {
  /**
   * Port 0 with no host gives the wildcard (any-local) address.
   */
  override def getWildcardBindingAddress: InetAddress = new InetSocketAddress(0).getAddress

  // Only the loopback address is used for communication
  @throws[UnknownHostException]
  override def getCommunicationAddresses: java.lang.Iterable[InetAddress] = singleton(getByName(null))
}
