/*
 * Unavailable status for build caching configured without any server, with cause NoServer.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache.status

object ServerRequired extends Unavailable {

  private val cause: Cause = NoServer
  private val message: String = "Build caching requires a Develocity server and none was specified."

  override def getMessage: String = message
}
