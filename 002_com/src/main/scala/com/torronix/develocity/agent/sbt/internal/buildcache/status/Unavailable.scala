/*
 * Status variant that must explain itself through a human-readable message.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache.status

trait Unavailable extends Status {
  def getMessage: String
}
