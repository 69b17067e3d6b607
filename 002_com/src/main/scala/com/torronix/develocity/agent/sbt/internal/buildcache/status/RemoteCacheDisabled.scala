/*
 * Unavailable status saying the configuration left the remote build cache disabled, with cause
 * NotEnabled.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache.status

object RemoteCacheDisabled extends Unavailable {
  private val cause: Cause = NotEnabled
  private val message: String = "Remote build cache was not enabled in the configuration of the build."

  override def getMessage: String = message
}
