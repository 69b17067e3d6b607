/*
 * Unavailable status saying the configuration left the local build cache disabled, with cause
 * NotEnabled.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache.status

object LocalCacheDisabled extends Unavailable {

  private val cause: Cause = NotEnabled
  private val message: String = "Local build cache was not enabled in the configuration of the build."

  override def getMessage: String = message
}
